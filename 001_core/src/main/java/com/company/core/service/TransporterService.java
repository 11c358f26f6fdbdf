/*
 * Sends protobuf requests to a TR endpoint and turns its stream of Status replies into results
 * other threads can poll. send() picks a proxy or the local endpoint and opens a plain socket for
 * a local host or a TLS socket trusted by certificate fingerprint. It starts an asynchronous
 * reader and only then writes the request; the reader stores each reply in a static map keyed by
 * request id and command, which read() consumes. A CANCEL takes its own path: sendCancelRetrying()
 * calls sendCancelTo() up to three times, each on a fresh socket that a shared watchdog thread
 * closes when the deadline passes.
 */
package com.company.core.service;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.EnumUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.ProxyEndpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;
import com.ralvidex.proxy.connection.ProxyEndpointInfo;

import jakarta.annotation.PreDestroy;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.mina.filter.ssl.SslContextFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.io.pem.PemObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class TransporterService implements Closeable {

    /**
     * Resolved against the process working directory; the file must exist for every TLS
     * connection, even when the endpoint carries its own thumbprint.
     */
    private static final String CERT_RELATIVE_PATH = "../certificate.pem";
    private static final String CERTIFICATE_TYPE = "CERTIFICATE";

    /**
     * States that mean the request is still running; any other state ends the reader loop in
     * send() and the reply loop in sendCancelTo().
     */
    private static final Set<State> ALIVE_STATES = Stream.of(State.ACCEPTED, State.IN_PROGRESS).collect(Collectors.toSet());
    /**
     * Shared by all instances: the reader writes the latest Status under request id plus ':' plus
     * command, overwriting earlier ones, and read() removes whatever is stored under the key it is
     * given.
     */
    private static final ConcurrentMap<String, Status> RESPONSES = new ConcurrentHashMap<>();
    // keyed by request id and command
    private static final Set<String> RUNNING_REQUESTS = ConcurrentHashMap.newKeySet();

    /**
     * Used only by localEndpoint(); proxy endpoints carry their own port.
     */
    private static final int PORT = 9446;
    // cap every blocking read so the abort check runs periodically instead of hanging forever
    private static final int READ_ABORT_POLL_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(60);
    // native CANCEL is delivered on a transient socket with a short read poll
    private static final int CANCEL_READ_POLL_MILLIS = (int) TimeUnit.SECONDS.toMillis(1);
    // a CANCEL known to be unwritten is sent again, up to three times inside the deadline
    private static final int CANCEL_DELIVERY_ATTEMPTS = 3;
    private static final long CANCEL_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);
    /**
     * One thread shared by every instance; it runs the CancelDeadline expiry of each pending
     * CANCEL.
     */
    private static final ScheduledExecutorService CANCEL_WATCHDOG = createCancelWatchdog();

    /**
     * The socket of the most recent send() or sendCancelTo() on this instance; each call
     * overwrites it, and close() closes whichever is current.
     */
    private Socket socket;

    /**
     * Polls the shared map once a second until a reply other than ACCEPTED appears. timeout is
     * relative: 0 waits forever, 5000 at a clock of 1000 gives a deadline of 6000, and a negative
     * value fails at once because neither loop condition holds.
     */
    public static Status read(SessionFactory<?, ?> sessionFactory, String id, long timeout) {
        if (timeout > 0L) {
            timeout = DatetimeUtils.nowMillis() + timeout;
        }
        while (Objects.equals(timeout, 0L) || timeout > DatetimeUtils.nowMillis()) {
            if (Objects.nonNull(sessionFactory)) {
                // The result is unused here; it is called on every pass, even when nothing has
                // arrived.
                sessionFactory.isAborted();
            }

            // remove() consumes the reply. An ACCEPTED reply is discarded and the map is polled
            // again straight away without sleeping, so an IN_PROGRESS reply stored later is
            // returned as a result.
            Status response = RESPONSES.remove(id);
            if (Objects.isNull(response)) {
                ThreadUtils.sleep(1, TimeUnit.SECONDS, false, false);
            } else {
                if (!Objects.equals(response.getState(), State.ACCEPTED)) {
                    return response;
                }

            }
        }

        // Reached only when a positive timeout runs out.
        throw CommonException.build("Failed to read response from TR service");
    }

    /**
     * Synchronized per instance, and it also waits, checking once a second, while any instance is
     * still reading the same id and command. It returns once the request is written; replies
     * arrive later through the reader task and read().
     */
    public synchronized void send(SessionFactory<?, ?> sessionFactory, Request.Builder builder, Consumer<Status> statusConsumer) {
        Request request = builder.build();
        Command command = EnumUtils.findConstant(Command.class, int.class, request.getCommand());
        while (!RUNNING_REQUESTS.add(builder.getId() + ":" + command)) {
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }
        // The filter ignores each proxy and tests only the command: PIPE_NAME and the job commands
        // drop every proxy and use the local endpoint, while any other command takes the first
        // proxy, or the local endpoint when there is none. localEndpoint() is evaluated in every
        // case because orElse takes a value.
        ProxyEndpoint proxyEndpoint = ProtobufUtil.getProxies(sessionFactory)
                .stream()
                .filter(n -> !Objects.equals(Command.PIPE_NAME.getCode(), builder.getCommand())
                        && SaaS2StreamUtils.JOB_COMMANDS.stream().mapToInt(Command::getCode).noneMatch(c -> Objects.equals(c, builder.getCommand())))
                .findFirst()
                .orElse(localEndpoint());

        // Start time for the elapsed-time logs and for the interaction time measured when the
        // reader ends.
        long start = DatetimeUtils.nowMillis();
        boolean queued = false;
        try {
            Socket socket = createSocket(proxyEndpoint);
            this.socket = socket;
            socket.setSoTimeout(READ_ABORT_POLL_TIMEOUT_MILLIS);
            // The reader is started before the request is written below; all reply handling,
            // including the final cleanup, happens on that task.
            SessionUtil.async(() -> {
                try {
                    sessionFactory.info("Request: {}", ProtobufUtil.asString(request));

                    // Marked as running by send() before the task started, so a concurrent send()
                    // with the same key waits until the finally block removes it.
                    State previousState = null;
                    // Socket.isConnected() stays true after the socket is closed, so in practice
                    // the loop ends on a final state or on the exception a closed stream throws.
                    while (socket.isConnected()) {
                        // The checker reports the channel as unreachable once the session is
                        // canceled or has an error.
                        byte[] readData = ProtobufUtils.readProtobufDataFromInputStream(socket.getInputStream(), new DataChannelAvailabilityChecker() {
                            @Override
                            public boolean dataChannelCanBeReachable() {
                                return !(sessionFactory.isCanceled() || sessionFactory.hasError());
                            }
                        });

                        // no data: check the abort flag and keep waiting
                        if (Objects.isNull(readData)) {
                            sessionFactory.isAborted();
                            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                            continue;
                        }

                        Status response = ProtobufUtils.decodeToProtobufStatus(readData);

                        // log each state transition once
                        if (!Objects.equals(previousState, response.getState())) {
                            previousState = response.getState();
                            sessionFactory.info("Received[{}]: {}", ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start), response.getState().name());
                        }

                        // The consumer sees every reply, including repeated states that are not
                        // logged.
                        if (Objects.nonNull(statusConsumer)) {
                            statusConsumer.accept(response);
                        }
                        // Stored before the FAILED and final-state checks, so the last reply is
                        // also visible to read().
                        RESPONSES.put(response.getId() + ":" + command, response);

                        if (Objects.equals(State.FAILED, response.getState())) {
                            sessionFactory.info("Failed[{}]: {}", ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start), ProtobufUtil.asString(response));
                            // A FAILED reply is both stored and registered on the session, then
                            // ends the loop below because FAILED is not an alive state.
                            sessionFactory.registerTRError(response);
                        }

                        if (!ALIVE_STATES.contains(response.getState())) {
                            sessionFactory.info("Response[{}]: {}", ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start), ProtobufUtil.asString(response));
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception becomes a FAILED reply with the request's id, so read() still
                    // finds a final state; PROTOCOL_ERROR is the default, and
                    // NO_BUFFER_SPACE_AVAILABLE is chosen only for a SocketException whose message
                    // contains that text.
                    ErrorCode errorCode = ErrorCode.PROTOCOL_ERROR;
                    if (e instanceof SocketException && e.getMessage() != null && e.getMessage().contains("No buffer space available")) {
                        errorCode = ErrorCode.NO_BUFFER_SPACE_AVAILABLE;
                    }
                    Status response = Status.newBuilder().setId(request.getId()).setState(State.FAILED).setError(errorCode.getCode()).build();
                    RESPONSES.put(response.getId() + ":" + command, response);
                    ApplicationContextProvider.getErrorLogger().error(e.getMessage(), e);
                } finally {
                    // Always runs: clearing the running key lets a waiting send() with the same id
                    // and command proceed, then the socket is closed and the interaction time
                    // recorded.
                    RUNNING_REQUESTS.remove(request.getId() + ":" + command);
                    StreamUtils.close(socket);
                    sessionFactory.measure(command).calcInteractionTime(start);
                }
            }, command, proxyEndpoint.getHost() + ":" + proxyEndpoint.getPort(), StringUtils.nanoId());
            queued = true;

            // Written on the calling thread while the reader runs; a failure here or while opening
            // the socket is rethrown wrapped by CommonException.build.
            OutputStream os = this.socket.getOutputStream();
            os.write(ProtobufUtils.encodeToByteArray(request));
            os.flush();
        } catch (Exception e) {
            if (!queued) {
                RUNNING_REQUESTS.remove(builder.getId() + ":" + command);
            }
            throw CommonException.build(e);
        }
    }

    /**
     * Used for sends that pick no proxy and for every local CANCEL; the host is decided per call
     * from the detected host type, and the port is the "transporter.port" setting (default PORT).
     */
    static Request.ProxyEndpoint localEndpoint() {
        // on a NAS host use the local IP instead of the loopback
        return Request.ProxyEndpoint.newBuilder().setHost(OsUtils.LOCAL_HOST_TYPE.isNas(OsUtils.detectLocalHostType()) ? NetUtils.getLocalIp().getIp() : "127.0.0.1").setPort(ApplicationContextProvider.getIntProperty("transporter.port", PORT)).build();
    }

    // each delivery opens its own connection and cancels the request by its id
    public Status sendLocalCancel(SessionFactory<?, ?> sessionFactory, Request.Builder builder, long deadline, BooleanSupplier wanted) {
        // Delegates with localEndpoint as the provider; deadline is an absolute clock value, and
        // wanted is asked before each write and between attempts.
        return sendCancelRetrying(sessionFactory, builder, deadline, TransporterService::localEndpoint, wanted);
    }

    /**
     * Retries only deliveries that never got written. Trace with a deadline 2500 ms ahead: attempt
     * 1 fails unwritten at 100; 100 + 1000 < 2500, so it sleeps and tries again at about 1100.
     * Attempt 2 fails at 1200 and sleeps, then attempt 3 runs at about 2200, after which the
     * attempt limit returns its result. A written CANCEL is not resent, even when no reply
     * arrived.
     */
    Status sendCancelRetrying(SessionFactory<?, ?> sessionFactory, Request.Builder builder, long deadline,
                              Supplier<ProxyEndpoint> endpointProvider, BooleanSupplier wanted) {
        // resolve the endpoint once, so every delivery goes to the same TR
        AtomicReference<ProxyEndpoint> endpoint = new AtomicReference<>();
        // A null result is not cached, so the provider is asked again on the next attempt; a
        // non-null endpoint is reused for the rest.
        Supplier<ProxyEndpoint> stableEndpoint = () -> {
            if (Objects.isNull(endpoint.get())) {
                endpoint.set(endpointProvider.get());
            }
            return endpoint.get();
        };
        // once the CANCEL is no longer wanted it stays unwanted
        AtomicBoolean refused = new AtomicBoolean();
        BooleanSupplier deliveryWanted = () -> {
            if (!refused.get() && !wanted.getAsBoolean()) {
                refused.set(true);
            }
            return !refused.get();
        };
        Status response = null;
        for (int attempt = 1; ; attempt++) {
            AtomicBoolean written = new AtomicBoolean();
            // Each attempt gets a fresh flag; sendCancelTo() sets it only after the request bytes
            // are flushed.
            response = sendCancelTo(sessionFactory, builder, deadline, stableEndpoint, written, deliveryWanted);
            // stop once the request was written, is no longer wanted, or attempts or time ran out
            if (written.get() || !deliveryWanted.getAsBoolean() || attempt >= CANCEL_DELIVERY_ATTEMPTS
                    || DatetimeUtils.nowMillis() + CANCEL_RETRY_DELAY_MILLIS >= deadline) {
                return response;
            }
            // Waits between attempts, then asks again, so a CANCEL that became unwanted during the
            // pause is dropped.
            ThreadUtils.sleep(CANCEL_RETRY_DELAY_MILLIS);
            if (!deliveryWanted.getAsBoolean()) {
                sessionFactory.info("The native CANCEL is no longer wanted, not sent again");
                return response;
            }
            // attempt + 1 is the attempt about to run, e.g. 2 of 3 after the first failure.
            sessionFactory.warn("The native CANCEL was not delivered, attempt {} of {}", attempt + 1, CANCEL_DELIVERY_ATTEMPTS);
        }
    }

    /**
     * Shares this instance's monitor and socket field with send(). Returns the first final Status,
     * or null when time runs out, the CANCEL is no longer wanted, no reply comes before the
     * deadline, or anything throws.
     */
    synchronized Status sendCancelTo(SessionFactory<?, ?> sessionFactory, Request.Builder builder, long deadline,
                                     Supplier<ProxyEndpoint> endpointProvider, AtomicBoolean written, BooleanSupplier wanted) {
        Request request = builder.build();
        long start = DatetimeUtils.nowMillis();
        // Hands the socket under construction to the watchdog, so an expired deadline can close it
        // even while connect or the handshake blocks.
        CancelDeadline cancelDeadline = new CancelDeadline();
        ScheduledFuture<?> forceCloseTask = null;
        try {
            // the watchdog closes the socket once the deadline passes
            long remainingMillis = deadline - start;
            // Zero or negative remaining time returns null before anything is scheduled; the
            // finally block still runs.
            if (remainingMillis <= 0) {
                sessionFactory.warn("No time left to send the native CANCEL");
                return null;
            }
            forceCloseTask = CANCEL_WATCHDOG.schedule(cancelDeadline::expire, remainingMillis, TimeUnit.MILLISECONDS);
            ProxyEndpoint proxyEndpoint = endpointProvider.get();
            // re-check after resolving the endpoint
            if (DatetimeUtils.nowMillis() >= deadline) {
                sessionFactory.warn("No time left to send the native CANCEL");
                return null;
            }
            // The connect timeout is the remaining time clamped to 1..10000 ms: 3500 left gives
            // 3500, and 25000 left gives 10000. remainingMillis was measured before the endpoint
            // was resolved.
            this.socket = createCancelSocket(proxyEndpoint,
                    (int) Math.max(1, Math.min(remainingMillis, TimeUnit.SECONDS.toMillis(10))), cancelDeadline::publish);
            this.socket.setSoTimeout(CANCEL_READ_POLL_MILLIS);
            sessionFactory.info("Request: {}", ProtobufUtil.asString(request));

            // re-check right before writing: the CANCEL may no longer be wanted
            if (!wanted.getAsBoolean()) {
                sessionFactory.info("The native CANCEL is no longer wanted, not sent");
                return null;
            }

            OutputStream out = this.socket.getOutputStream();
            out.write(ProtobufUtils.encodeToByteArray(request));
            out.flush();
            // Set only after flush returns, so a failure while connecting, handshaking or writing
            // leaves it false and lets the caller retry.
            written.set(true);

            // read until a state other than ACCEPTED or IN_PROGRESS arrives within the deadline
            DataChannelAvailabilityChecker checker = new DataChannelAvailabilityChecker() {
                @Override
                public boolean dataChannelCanBeReachable() {
                    // Reachable only until the absolute deadline.
                    return DatetimeUtils.nowMillis() < deadline;
                }
            };
            while (true) {
                byte[] readData = ProtobufUtils.readProtobufDataFromInputStream(this.socket.getInputStream(), checker);
                // The request was already written, so this null is not retried by
                // sendCancelRetrying().
                if (Objects.isNull(readData)) {
                    sessionFactory.warn("No reply to the native CANCEL in {}", ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start));
                    return null;
                }
                Status response = ProtobufUtils.decodeToProtobufStatus(readData);
                // ACCEPTED and IN_PROGRESS replies are skipped without logging.
                if (ALIVE_STATES.contains(response.getState())) {
                    continue;
                }
                sessionFactory.info("Response[{}]: {}", ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start), ProtobufUtil.asString(response));
                return response;
            }
        } catch (Exception e) {
            // Errors are logged and turned into null; written tells the caller whether the bytes
            // went out before the failure.
            sessionFactory.warn("Failed to send the native CANCEL: {}", e.getMessage());
            return null;
        } finally {
            // Closes the current socket field; for a TLS cancel socket this is the wrapper created
            // with autoClose, which also closes the raw socket.
            close();
            // close the socket published to the watchdog
            cancelDeadline.close();
            if (Objects.nonNull(forceCloseTask)) {
                // cancel(false) leaves an expiry that is already running alone; with
                // remove-on-cancel a pending task leaves the watchdog queue at once.
                forceCloseTask.cancel(false);
            }
        }
    }

    // lets the watchdog close a socket that is mid-SSL-handshake: publish closes the straggling socket itself
    // when the deadline already expired by the time construction finishes
    static final class CancelDeadline {

        /**
         * The raw socket handed over by publish(), guarded by this object's monitor together with
         * expired.
         */
        private Socket socket;
        private boolean expired;

        /**
         * Whichever of publish() and expire() runs second sees the other's write under the lock
         * and closes the socket, so an expiry racing with construction is not lost. The close
         * itself happens outside the lock.
         */
        void publish(Socket socket) {
            boolean closeNow;
            synchronized (this) {
                this.socket = socket;
                closeNow = this.expired;
            }
            if (closeNow) {
                StreamUtils.close(socket);
            }
        }

        /**
         * Marks the deadline as passed and closes the socket published so far; when nothing is
         * published yet, publish() does the closing later.
         */
        void expire() {
            Socket socket;
            synchronized (this) {
                this.expired = true;
                socket = this.socket;
            }
            StreamUtils.close(socket);
        }

        /**
         * Called from sendCancelTo's finally on every path, so a published raw socket is closed
         * even when construction failed before the socket field was set.
         */
        void close() {
            Socket socket;
            synchronized (this) {
                socket = this.socket;
            }
            StreamUtils.close(socket);
        }
    }

    /**
     * Its only thread is a daemon, so pending expiries do not keep the JVM running.
     */
    private static ScheduledExecutorService createCancelWatchdog() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "native-cancel-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        // cancelled tasks must not linger in the queue
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Local hosts get a plain connected socket; any other host gets a TLS socket with a 10 second
     * connect timeout and a blocking handshake before it is returned.
     */
    private Socket createSocket(ProxyEndpoint proxyEndpoint) throws Exception {
        String host = proxyEndpoint.getHost();
        int port = proxyEndpoint.getPort();
        if (NetUtils.isLocalHost(host)) {
            return new Socket(host, port);
        }

        SSLSocketFactory sslSocketFactory = sslSocketFactory(proxyEndpoint);
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        try {
            sslSocket.connect(new InetSocketAddress(host, port), (int) TimeUnit.SECONDS.toMillis(10));
            return startHandshake(sslSocket);
        } catch (Exception e) {
            StreamUtils.close(sslSocket);
            throw e;
        }
    }

    // the connect gets at most the caller's window, and SO_TIMEOUT then bounds the SSL handshake
    private Socket createCancelSocket(ProxyEndpoint proxyEndpoint, int timeout, Consumer<Socket> opened) throws Exception {
        String host = proxyEndpoint.getHost();
        int port = proxyEndpoint.getPort();
        Socket created = new Socket();
        // publish before connecting, so the watchdog can close it
        opened.accept(created);
        try {
            created.connect(new InetSocketAddress(host, port), timeout);
            // Local hosts use the raw socket as it is; the caller sets its read timeout.
            if (NetUtils.isLocalHost(host)) {
                return created;
            }

            created.setSoTimeout(timeout);
            // Layers TLS over the connected socket with autoClose true, so closing the returned
            // socket also closes the raw one the watchdog holds.
            return startHandshake((SSLSocket) sslSocketFactory(proxyEndpoint).createSocket(created, host, port, true));
        } catch (Exception e) {
            // Closed and rethrown so a failed connect or handshake does not leave the raw socket
            // open.
            StreamUtils.close(created);
            throw e;
        }
    }

    /**
     * Trust comes from a single fingerprint: the endpoint's thumbprint when present, otherwise one
     * computed from the first CERTIFICATE block of the PEM file. The file must exist in both
     * cases.
     */
    private static SSLSocketFactory sslSocketFactory(ProxyEndpoint proxyEndpoint) throws Exception {
        String host = proxyEndpoint.getHost();
        int port = proxyEndpoint.getPort();

        File file = new File(CERT_RELATIVE_PATH);
        if (!file.exists()) {
            throw CommonException.build("Certificate file not found");
        }

        byte[] fingerprint = null;
        if (proxyEndpoint.hasThumbprint()) {
            fingerprint = proxyEndpoint.getThumbprint().toByteArray();
        } else {
            try (FileReader fileReader = new FileReader(file)) {
                PEMParser pemParser = new PEMParser(fileReader);

                X509Certificate certificate = null;
                PemObject pemObject;
                // Reads PEM blocks in order and stops at the first of type CERTIFICATE; blocks of
                // other types are skipped.
                while (Objects.nonNull(pemObject = pemParser.readPemObject())) {
                    if (Objects.equals(CERTIFICATE_TYPE, pemObject.getType())) {
                        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
                        certificate = converter.getCertificate(new X509CertificateHolder(pemObject.getContent()));
                        break;
                    }
                }

                if (Objects.isNull(certificate)) {
                    throw CommonException.build("Certificate part not found");
                }

                // If encoding yields null, the fingerprint stays null and is passed on as it is.
                byte[] encoded = certificate.getEncoded();
                if (Objects.nonNull(encoded)) {
                    fingerprint = HashUtils.decodeFingerprint(HashUtils.fingerprint(encoded, HashUtils.FingerprintType.TRANSPORTER));
                }
            }
        }

        SslContextFactory sslContextFactory = new SslContextFactory();
        // The trust manager is built for this host, port and fingerprint; the other endpoint
        // fields are passed as null or false.
        sslContextFactory.setTrustManagerFactory(ProxyConnectionSocket.getTrustManagerFactory(new ProxyEndpointInfo(host, port, null, fingerprint, null, false)));

        SSLContext sslContext = sslContextFactory.newInstance();
        return sslContext.getSocketFactory();
    }

    /**
     * Restricts cipher suites and protocols to the proxy connection's lists and completes the
     * handshake before the socket is used, so a handshake failure surfaces here as an IOException.
     */
    private static SSLSocket startHandshake(SSLSocket sslSocket) throws IOException {
        sslSocket.setEnabledCipherSuites(ProxyConnectionSocket.ENABLED_CIPHERS);
        sslSocket.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);
        sslSocket.setUseClientMode(true);
        sslSocket.startHandshake();
        return sslSocket;
    }

    @Override
    @PreDestroy
    public void close() {
        // Spring does not run destruction callbacks for prototype-scoped beans, so callers close
        // each instance themselves; the reader task and sendCancelTo also call this.
        StreamUtils.close(this.socket);
    }

}
