/*
 * Fetches one image by URL into memory under a URL policy, a bounded worker pool, an overall
 * deadline and a byte cap, and returns an Outcome instead of throwing. The caller's thread hands
 * fetch to a fixed pool and waits on its Future. fetch checks the URL, then runs a fresh HTTP
 * client whose DNS resolver and redirect strategy repeat the policy check on every hop. Refusals
 * raised inside the client travel as exceptions implementing PolicyRefusal, and policyRefusal
 * turns them back into reasons. The caller and the worker share the HttpGet, which the caller
 * aborts on timeout, the deadline supplier, and the validated flag, which picks failed or
 * failedValidated.
 */
package com.company.office365.teams.util;

import com.company.product.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Downloads a public image URL of a Teams message, checked against
 * {@code PublicImageUrlPolicy} before the request and on every redirect hop,
 * plus a DNS guard that refuses a name whose resolved addresses the policy
 * rejects, before a connection is made.
 *
 * <p>Limits: at most 3 redirects ({@link #MAX_REDIRECTS}), a wall-clock deadline
 * ({@link #DEADLINE_MILLIS}), a pool of 8 workers on a {@link SynchronousQueue},
 * byte-bounded reads, no retries and no cookies.
 *
 * <p>Resolution is injectable ({@code PublicImageUrlPolicy.Resolver}) so the guard is
 * testable without the network; production uses {@link InetAddress#getAllByName}.
 */
public final class PublicImageDownloader {

    /** Number of times the download redirects are followed at the most. */
    static final int MAX_REDIRECTS = 3;

    /** Wall-clock deadline of a download. */
    static final long DEADLINE_MILLIS = 2 * Constants.MILLIS_IN_MINUTE;

    /**
     * Cast to int because RequestConfig takes int timeouts; used for both the connect and the
     * pool-lease timeouts.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = (int) (3 * Constants.MILLIS_IN_TEN_SECONDS);

    /**
     * Socket timeout between packets; a slow but steady body is still cut off by the deadline
     * check in readBounded.
     */
    private static final int READ_TIMEOUT_MILLIS = (int) Constants.MILLIS_IN_MINUTE;

    /** Number of simultaneous image downloads of this transporter; further requests fail fast. */
    static final int MAX_WORKERS = 8;

    /** Numbers the worker threads. */
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger();

    /**
     * Core and maximum are both MAX_WORKERS and the SynchronousQueue holds nothing, so a submit
     * either reaches an idle worker or starts a new thread up to eight; otherwise AbortPolicy
     * throws RejectedExecutionException, which download reports at once.
     */
    private static final ExecutorService DOWNLOADS = new ThreadPoolExecutor(
            MAX_WORKERS, MAX_WORKERS,
            0L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                Thread worker = new Thread(runnable,
                        "teams-public-image-" + WORKER_COUNT.incrementAndGet());
                // Daemon workers never keep the JVM alive, even while a download is stuck.
                worker.setDaemon(true);
                return worker;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private PublicImageDownloader() {
        // static only
    }

    /**
     * Downloads {@code imageUrl} with the resolving guard, at the most
     * {@code maxSize} bytes, within {@link #DEADLINE_MILLIS}.
     */
    public static ChatMessageHostedContentInliner.Outcome download(String imageUrl, long maxSize) {
        return download(imageUrl, maxSize, DEADLINE_MILLIS, InetAddress::getAllByName);
    }

    /**
     * Test seam taking the deadline and resolver. Steps run in order: parse the URL, submit, then
     * wait at most deadlineMillis; the same deadline also bounds body reads inside the worker
     * through expired.
     */
    static ChatMessageHostedContentInliner.Outcome download(String imageUrl, long maxSize,
                                                            long deadlineMillis, PublicImageUrlPolicy.Resolver resolver) {
        // Deadline as an absolute nanoTime; the difference comparison on the next line stays
        // correct even if nanoTime wraps. For example, deadlineMillis 120000 puts it 1.2e11 ns
        // ahead.
        final long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadlineMillis);
        final BooleanSupplier expired = () -> System.nanoTime() - deadlineNanos >= 0L;
        final HttpGet get;
        try {
            // HttpGet parses the string as a URI and throws IllegalArgumentException on bad
            // syntax, before any worker is used.
            get = new HttpGet(imageUrl);
        } catch (IllegalArgumentException ex) {
            return ChatMessageHostedContentInliner.Outcome.failed("URL rejected: malformed URL");
        }
        // Written by the worker and read by this thread after a timeout; the atomic makes the
        // write visible across threads.
        final AtomicBoolean validated = new AtomicBoolean();
        Future<ChatMessageHostedContentInliner.Outcome> fetch;
        try {
            fetch = DOWNLOADS.submit(() -> fetch(get, maxSize, expired, resolver, validated));
        } catch (RejectedExecutionException ex) {
            // All workers busy: fail fast instead of queueing.
            return ChatMessageHostedContentInliner.Outcome.failed(workersBusyMessage());
        }
        try {
            return fetch.get(deadlineMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
            // Aborting the request closes its connection so a worker blocked in a socket read
            // returns; cancel(true) then interrupts it and frees the slot sooner.
            get.abort();
            fetch.cancel(true);
            // Reported as validated only if the final response had already arrived, meaning the
            // body was still streaming.
            return failed(deadlineMessage(deadlineMillis), validated.get());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag swallowed by Future.get so callers up the stack still
            // see it.
            Thread.currentThread().interrupt();
            get.abort();
            fetch.cancel(true);
            return failed("interrupted", validated.get());
        } catch (ExecutionException ex) {
            // fetch catches IOException and RuntimeException itself, so this is reached only for
            // what it lets escape, such as an Error; the cause's message, or else its class name,
            // becomes the error.
            final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            return ChatMessageHostedContentInliner.Outcome.failed(cause.getMessage() != null
                    ? cause.getMessage() : cause.getClass().getSimpleName());
        }
    }

    /**
     * Runs on a worker. It checks the URL with the real resolver, then builds a client that checks
     * again at connect and on each redirect. Every exit is an Outcome.
     */
    private static ChatMessageHostedContentInliner.Outcome fetch(HttpGet get, long maxSize,
                                                                 BooleanSupplier expired,
                                                                 PublicImageUrlPolicy.Resolver resolver,
                                                                 AtomicBoolean validated) {
        // Checks the URL against the policy before any client exists; a rejection here never opens
        // a connection and is reported as not validated.
        final Optional<String> rejected = PublicImageUrlPolicy.check(get.getURI().toString(), resolver);
        if (rejected.isPresent()) {
            return ChatMessageHostedContentInliner.Outcome.failed("URL rejected: " + rejected.get());
        }
        get.setHeader("Accept", "*/*");
        // A new client per download, closed after the response by try-with-resources; its DNS
        // guard uses the same resolver as the check above.
        try (CloseableHttpClient client = createClient(resolver);
             CloseableHttpResponse response = client.execute(get)) {
            // A response arrived: later failures are reported as validated.
            validated.set(true);
            final int status = response.getStatusLine().getStatusCode();
            final HttpEntity entity = response.getEntity();
            // Anything but 200, such as 204 or a 3xx the strategy does not follow, fails without
            // reading the body.
            if (status != 200 || entity == null) {
                return ChatMessageHostedContentInliner.Outcome.failedValidated("HTTP " + status);
            }
            try (InputStream is = entity.getContent()) {
                // null means the body passed maxSize; an IOException, including the deadline one,
                // reaches the catch below while the flag is already true.
                final byte[] bytes = readBounded(is, maxSize, expired);
                if (bytes == null) {
                    return ChatMessageHostedContentInliner.Outcome.failedValidated(
                            "larger than " + maxSize + " bytes");
                }
                // A missing Content-Type header yields Content with a null type rather than a
                // failure.
                final Header contentType = entity.getContentType();
                return ChatMessageHostedContentInliner.Outcome.ok(new ChatMessageHostedContentInliner.Content(bytes,
                        contentType != null ? contentType.getValue() : null));
            }
        } catch (IOException | RuntimeException ex) {
            // A refusal may be wrapped, for example RefusedRedirectException inside the client's
            // protocol exception, so the cause chain is searched; refusals are always reported as
            // not validated with the usual prefix.
            final Optional<String> refusal = policyRefusal(ex);
            if (refusal.isPresent()) {
                // Refused by the DNS guard or the redirect strategy.
                return ChatMessageHostedContentInliner.Outcome.failed("URL rejected: " + refusal.get());
            }
            return failed(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName(),
                    validated.get());
        }
    }

    /**
     * Chooses failedValidated or failed by whether a response had already arrived.
     */
    private static ChatMessageHostedContentInliner.Outcome failed(String error, boolean validated) {
        return validated
                ? ChatMessageHostedContentInliner.Outcome.failedValidated(error)
                : ChatMessageHostedContentInliner.Outcome.failed(error);
    }

    /**
     * Recognizes a failure caused by a refusal of this class: a
     * {@link PolicyRefusal} anywhere in the cause chain.
     *
     * @return the refusal reason, without the "URL rejected: " prefix, or empty
     */
    static Optional<String> policyRefusal(Throwable ex) {
        // Walks from the outermost exception inward and returns the first PolicyRefusal it meets.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof PolicyRefusal) {
                return Optional.of(((PolicyRefusal) t).reason());
            }
            // Stops on a throwable that reports itself as its cause, which would otherwise loop
            // forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return Optional.empty();
    }

    /**
     * Marks a failure that already carries its policy rejection reason;
     * implemented by the refusal exceptions of this class.
     */
    interface PolicyRefusal {

        /**
         * @return the rejection reason to be reported to the user, without its
         * "URL rejected: " prefix
         */
        String reason();
    }

    /**
     * Refusal of a name whose resolved addresses the policy rejects, carried up
     * the chain so {@link #policyRefusal} can recognize it.
     */
    static final class RefusedHostException extends UnknownHostException implements PolicyRefusal {

        private static final long serialVersionUID = 1L;

        /**
         * Reason without the host, so the report does not repeat it; for host h and reason r the
         * message is "h: r" while reason() gives "r".
         */
        private final String reason;

        /**
         * Extends UnknownHostException so it fits the throws clause of DnsResolver.resolve and
         * propagates out of the client's connect step.
         */
        RefusedHostException(String host, String reason) {
            super(host + ": " + reason);
            this.reason = reason;
        }

        @Override
        public String reason() {
            return reason;
        }
    }

    /**
     * Refusal of a redirect target by the policy, carried up the chain so
     * {@link #policyRefusal} can recognize it.
     */
    static final class RefusedRedirectException extends ProtocolException implements PolicyRefusal {

        private static final long serialVersionUID = 1L;

        private final String reason;

        /**
         * Extends ProtocolException so isRedirected can throw it; the message quotes the target,
         * while the reason, for target T and reason R, reads "redirect to T refused: R".
         */
        RefusedRedirectException(String target, String reason) {
            super("Redirect to \"" + target + "\" refused: " + reason);
            this.reason = "redirect to " + target + " refused: " + reason;
        }

        @Override
        public String reason() {
            return reason;
        }
    }

    static String deadlineMessage(long deadlineMillis) {
        return "not downloaded within " + deadlineMillis + " ms";
    }

    static String workersBusyMessage() {
        return "all " + MAX_WORKERS + " image downloads of this transporter are still pending";
    }

    /**
     * Client with connect and read timeouts, the guard resolver, the redirect
     * check, no retries and no cookies.
     */
    static CloseableHttpClient createClient() {
        // Uses the system resolver, the same one the public download passes.
        return createClient(InetAddress::getAllByName);
    }

    static CloseableHttpClient createClient(PublicImageUrlPolicy.Resolver resolver) {
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(READ_TIMEOUT_MILLIS)
                .setMaxRedirects(MAX_REDIRECTS)
                .setRedirectsEnabled(true)
                .build();
        // resolver::resolve adapts the policy's Resolver to DnsResolver; retries are off so a
        // failed or refused request is not sent twice.
        return HttpClients.custom()
                .setDefaultRequestConfig(config)
                .setDnsResolver(new PolicyDnsResolver(resolver::resolve))
                .setRedirectStrategy(new PolicyRedirectStrategy())
                .disableAutomaticRetries()
                .disableCookieManagement()
                .build();
    }

    /**
     * Reads {@code is} at the most {@code maxSize} bytes.
     *
     * @return the content, or {@code null} when it exceeds {@code maxSize}
     * @throws IOException on read error
     */
    public static byte[] readBounded(InputStream is, long maxSize) throws IOException {
        // Never expires, so only the size cap applies.
        return readBounded(is, maxSize, () -> false);
    }

    /**
     * Reads {@code is} at the most {@code maxSize} bytes, checking
     * {@code expired} after each chunk.
     *
     * @return the content, or {@code null} when it exceeds {@code maxSize}
     * @throws IOException on read error or once {@code expired} signals true
     */
    public static byte[] readBounded(InputStream is, long maxSize, BooleanSupplier expired) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 16 KiB chunks, so at most one chunk past maxSize is ever read before giving up.
        final byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int read;
        while ((read = is.read(buffer)) != -1) {
            total += read;
            // Checked before writing, so an oversized chunk is never copied. With maxSize 100 and
            // chunks of 64 bytes, the first brings total to 64 and the second to 128, so null is
            // returned. maxSize 0 accepts only an empty body, which yields an empty array.
            if (total > maxSize) {
                return null;
            }
            out.write(buffer, 0, read);
            // Checked after each chunk, so a body that keeps arriving within the socket timeout
            // still stops at the deadline.
            if (expired.getAsBoolean()) {
                // Deadline passed while the body was still streaming.
                throw new IOException("deadline exceeded after " + total + " bytes");
            }
        }
        return out.toByteArray();
    }

    /**
     * DNS resolver that refuses a host whose resolved addresses the policy rejects.
     */
    static final class PolicyDnsResolver implements DnsResolver {

        private final DnsResolver delegate;

        PolicyDnsResolver(DnsResolver delegate) {
            this.delegate = delegate;
        }

        @Override
        public InetAddress[] resolve(String host) throws UnknownHostException {
            // Resolves once and passes these same addresses to checkHost through a fixed lambda,
            // so the policy judges exactly the addresses the client will connect to, with no
            // second lookup.
            final InetAddress[] addresses = delegate.resolve(host);
            final Optional<String> rejected = PublicImageUrlPolicy.checkHost(host, h -> addresses);
            if (rejected.isPresent()) {
                throw new RefusedHostException(host, rejected.get());
            }
            return addresses;
        }
    }

    /**
     * Redirect strategy checking each {@code location} against the policy: a
     * location that the policy rejects aborts the download.
     *
     * <p>Only literal checks apply here; the name of the target is checked by
     * the DNS guard when the next hop connects.
     */
    static final class PolicyRedirectStrategy extends DefaultRedirectStrategy {

        @Override
        public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
                throws ProtocolException {
            // The parent decides from status code and method whether this is a redirect at all;
            // only redirects it would follow are checked.
            if (!super.isRedirected(request, response, context)) {
                return false;
            }
            final Header location = response.getFirstHeader("location");
            final String target = resolveLocation(request, context, location != null ? location.getValue() : null);
            // LITERALS_ONLY is passed instead of a real resolver, so no lookup happens here; the
            // target's name is judged by PolicyDnsResolver when the next hop connects.
            final Optional<String> rejected = PublicImageUrlPolicy.check(target, PublicImageUrlPolicy.LITERALS_ONLY);
            if (rejected.isPresent()) {
                // Throwing, rather than returning false, aborts the download; returning false
                // would hand the 3xx response back to fetch as a plain HTTP failure.
                throw new RefusedRedirectException(target, rejected.get());
            }
            return true;
        }

        /**
         * Resolves a {@code location}, possibly a relative reference, against the
         * request URI; a relative request URI is first rewritten to the target host
         * of the context.
         *
         * @return the absolute location, or {@code null} when it is missing or blank
         */
        static String resolveLocation(HttpRequest request, HttpContext context, String location)
                throws ProtocolException {
            if (location == null || location.trim().isEmpty()) {
                return null;
            }
            try {
                // Trimmed so surrounding whitespace in the header does not make the URI invalid.
                final URI ref = new URI(location.trim());
                if (ref.isAbsolute()) {
                    // An absolute location is returned unchanged, whatever its scheme; the policy
                    // decides.
                    return ref.toString();
                }
                // The request line may carry only a path, so relative references cannot always be
                // resolved against it directly.
                URI requestUri = new URI(request.getRequestLine().getUri());
                if (!requestUri.isAbsolute()) {
                    final HttpHost target = HttpClientContext.adapt(context).getTargetHost();
                    if (target == null) {
                        throw new ProtocolException("Relative redirect \"" + location + "\" without a request host");
                    }
                    requestUri = URIUtils.rewriteURI(requestUri, target);
                }
                return URIUtils.resolve(requestUri, ref).toString();
            } catch (URISyntaxException ex) {
                // Wrapped as a ProtocolException so a bad location fails the request through the
                // client's normal error path.
                throw new ProtocolException("Invalid redirect location \"" + location + "\"", ex);
            }
        }
    }
}
