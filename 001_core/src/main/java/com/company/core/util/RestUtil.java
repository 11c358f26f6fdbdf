/*
 * Sends HTTP requests described by a GateCriteria and turns the replies into Spring ResponseEntity
 * objects. For each status code or I/O failure it decides whether to return, retry after a
 * backoff, refresh the OAuth token or throw a CommonException. execute wraps execute0, whose loop
 * calls call; call first waits for room in a shared upload budget, then getHttpResponse and
 * convertResponse build the result. Per-status attempt counters set both the backoff length and
 * the 20-attempt limit. Uploaded bytes are tallied in one static map, so every thread in the
 * process throttles against the same budget. Helpers also detect open-file exhaustion, which is
 * never retried, and build pooled Apache HTTP clients.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.service.HttpInterceptorService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static com.company.product.exception.ExceptionCode.IO;
import static com.company.product.exception.ExceptionCode.LOCKED;
import static com.company.product.exception.ExceptionCode.MS_API_QUOTA_EXCEEDED;
import static com.company.product.util.Constants.DEFAULT_RETRY_AFTER_SEC;
import static com.company.product.util.Constants.MAXIMUM_ONE_MINUTES_DELAY_IN_MILLISECOND;
import static com.company.product.util.Constants.MILLIS_IN_MINUTE;
import static com.company.product.util.Constants.MILLIS_IN_SECOND;
import static com.company.product.util.Constants.MILLIS_IN_TEN_SECONDS;
import static com.company.product.util.ConverterUtils.formatSize;
import static com.company.product.util.ConverterUtils.formatTime;
import static com.company.product.util.StringUtils.mask;
import static com.company.product.util.StringUtils.notEmpty;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.INTERNAL_ERROR;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.joining;
import static org.springframework.http.HttpStatus.CONTINUE;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NO_CONTENT;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

/**
 * Stateless apart from RPS_UPLOADED_SIZE, which every thread updates; all members are static and
 * the private constructor blocks instantiation.
 */
@SuppressWarnings("java:S6548")
public final class RestUtil {

    /**
     * Hard cap, in bytes, on a swapped error response body detached into memory (1 MiB).
     */
    private static final int MAX_DETACHED_ERROR_BODY_BYTES = 1024 * 1024;

    /**
     * Set with a fresh value on each attempt of a fail-fast call, so one gateway timeout can be
     * matched to one request id.
     */
    public static final String CLIENT_REQUEST_ID_HEADER = "client-request-id";
    /**
     * Sent as "true" together with CLIENT_REQUEST_ID_HEADER to ask the service to echo the id back
     * in the response.
     */
    public static final String RETURN_CLIENT_REQUEST_ID_HEADER = "return-client-request-id";
    public static final String REQUEST_ID_HEADER = "request-id";
    public static final String MS_AGS_DIAGNOSTIC_HEADER = "x-ms-ags-diagnostic";

    /**
     * Bytes queued for upload, keyed by the second in which each request was created; entries
     * older than 30 seconds are pruned and the rest are summed to form a sliding-window budget.
     */
    private final static ConcurrentMap<Long, AtomicLong> RPS_UPLOADED_SIZE = new ConcurrentHashMap<>();

    /** Upper bound of the jitter added after a 429 backoff. */
    private static final long MAX_THROTTLE_JITTER_MS = TimeUnit.SECONDS.toMillis(5);

    /** Message text of an open refused for the descriptor limit. */
    static final String TOO_MANY_OPEN_FILES = "Too many open files";

    /** Descriptors kept free before the open-file limit counts as reached. */
    private static final long OPEN_FILES_HEADROOM = 32L;

    /** Present on every POSIX host, so it witnesses whether an open is still refused at cap. */
    private static final Path DEV_NULL = Path.of("/dev/null");

    private RestUtil() {
    }

    /**
     * Performs the HTTP round-trip, applying upload throttling and recording statistics.
     *
     * @param criteria request criteria
     * @return response
     * @throws IOException I/O exception
     */
    private static ProxyResponse call(GateCriteria criteria) throws IOException {
        // May be null; every use below is guarded, except the session logging during an upload
        // pause.
        SessionFactory<?, ?> sessionFactory = criteria.getSessionFactory();
        if (Objects.nonNull(sessionFactory)) {
            sessionFactory.isAborted();
        }
        // Taken before the limitation check, so both recorded durations include any time spent
        // paused for the upload budget.
        long start = DatetimeUtils.nowMillis();
        try {
            return getRequestAndCheckLimitations(criteria).execute();
        } finally {
            // Requests without a description are all recorded under the name "undefined".
            Statistic statistic = ManagementStatistic.createStatistic(CommonUtils.valueOrDefault(criteria.getDescription(), "undefined"), StatisticGroup.REST);
            ManagementStatistic.updateStatistic(
                statistic,
                DatetimeUtils.nowMillis() - start,
                String.join(" ", criteria.getHttpMethod().name(), criteria.getUri()));
            if (Objects.nonNull(sessionFactory)) {
                sessionFactory.measure(criteria.getHttpMethod()).calcInteractionTime(start);
            }
        }
    }

    private static ProxyRequest getRequestAndCheckLimitations(GateCriteria criteria) {
        // The request is created before throttling so that its size is known; non-upload requests
        // return immediately at the end.
        ProxyRequest request = ApplicationContextProvider.getBean(ProxyRequestFactory.class).create(criteria);
        if (criteria.isUpload()) {
            // Current time truncated to whole seconds; all requests created within the same second
            // share one counter.
            long now = DatetimeUtils.nowMillis() / MILLIS_IN_SECOND;
            AtomicLong size = RPS_UPLOADED_SIZE.get(now);
            if (Objects.isNull(size)) {
                size = new AtomicLong(0);
                size = Objects.requireNonNullElse(RPS_UPLOADED_SIZE.putIfAbsent(now, size), size);
            }
            // The request's own size is added before the budget check, so a paused request counts
            // against the limit it is waiting on.
            size.addAndGet(request.getSize());
            boolean pausedUpload = false;
            while (true) {
                // Pruning runs on each pass, so a paused loop frees budget as old seconds expire;
                // a bucket leaves once its key is more than 30 seconds behind the current second.
                RPS_UPLOADED_SIZE.entrySet().removeIf(e -> e.getKey() < DatetimeUtils.nowMillis() / MILLIS_IN_SECOND - 30);
                long sumSize = RPS_UPLOADED_SIZE.values().stream().mapToLong(AtomicLong::get).sum();
                // The limit is 15 MiB over the window. Example: after 20 MiB in the last 30
                // seconds the loop polls once per MILLIS_IN_SECOND until enough old buckets drop
                // out; a single 16 MiB request waits about 31 seconds for its own bucket to
                // expire.
                if (sumSize < (15L * 1024 * 1024)) {
                    if (pausedUpload) {
                        // After a pause, one extra wait of MILLIS_IN_SECOND passes before the
                        // request proceeds.
                        sleep(criteria, MILLIS_IN_SECOND);
                        criteria.getSessionFactory().info("Resuming upload... last-value: {}", formatSize(sumSize));
                    }
                    return request;
                } else {
                    pausedUpload = true;
                    sleep(criteria, MILLIS_IN_SECOND);
                    criteria.getSessionFactory().info("Upload paused... last-value: {}", formatSize(sumSize));
                }
            }
        }
        return request;
    }

    /**
     * Convenience form for a plain class body type; a 503 is always retried as a socket failure.
     */
    public static <T> ResponseEntity<T> result(GateCriteria criteria, Class<T> clazz) {
        return execute(criteria, ParameterizedTypeReference.forType(clazz), true);
    }

    /**
     * Executes an HTTP request described by {@code criteria}, retrying transient HTTP failures.
     *
     * @param <T> response body type
     * @param criteria request criteria
     * @param parameterizedTypeReference response body type reference
     * @param retryIfServiceUnavailable whether a service-unavailable response is retried as a socket failure
     * @return response entity
     */
    public static <T> ResponseEntity<T> execute(GateCriteria criteria,
                                                ParameterizedTypeReference<T> parameterizedTypeReference,
                                                boolean retryIfServiceUnavailable) {
        // The interceptor sees the criteria before the request id is chosen and before anything is
        // logged or sent.
        ApplicationContextProvider.getBean(HttpInterceptorService.class).accept(criteria);
        // The caller's request id is used when present; otherwise a new nanoId tags every log line
        // of this call.
        String id = CommonUtils.valueOrDefault(criteria.getRequestId(), StringUtils.nanoId());
        criteria.getSessionFactory().debug("MS Graph API [{}] request: \"{}\"", id, criteria);
        // Pre-set a response status; it is replaced by the actual one once a response is received.
        HttpStatus statusCode = INTERNAL_SERVER_ERROR;
        long start = DatetimeUtils.nowMillis();
        try {
            // If execute0 throws, statusCode keeps its preset 500, so the finally block logs 500
            // and treats the body as belonging to a failed request.
            ResponseEntity<T> responseEntity = execute0(criteria, parameterizedTypeReference, retryIfServiceUnavailable);
            statusCode = (HttpStatus) responseEntity.getStatusCode();
            return responseEntity;
        } finally {
            // Printing happens after the exchange so that the status is known; this decides
            // whether non-JSON bodies are printed.
            printRequestBody(criteria, id, statusCode);
            if (criteria.getSessionFactory().isDebug()) {
                criteria.getSessionFactory().debug("MS Graph API [{}] [{}] status: \"{}\"", id, formatTime(DatetimeUtils.nowMillis() - start), statusCode);
            }
        }
    }

    private static <T> ResponseEntity<T> execute0(GateCriteria criteria,
                                                  ParameterizedTypeReference<T> parameterizedTypeReference,
                                                  boolean retryIfServiceUnavailable) {
        // Keeps a separate attempt counter for each status and increments it on every apply.
        // CONTINUE is used as the shared key for DNS and other I/O failures, and
        // INTERNAL_SERVER_ERROR is shared by real 500 responses and by CommonExceptions. The map
        // is local to one execute0 call and used by one thread, so a plain HashMap is enough.
        final Function<HttpStatus, AtomicInteger> attempts = new Function<>() {

            private final Map<HttpStatus, AtomicInteger> attempts = new HashMap<>();

            @Override
            public AtomicInteger apply(HttpStatus httpStatus) {
                AtomicInteger attempt = attempts.get(httpStatus);
                if (Objects.isNull(attempt)) {
                    attempt = new AtomicInteger(0);
                    attempts.put(httpStatus, attempt);
                }
                attempt.incrementAndGet();
                return attempt;
            }
        };
        while (true) {
            ProxyResponse response = null;
            try {
                // Runs on every loop pass, so each retry of a fail-fast call carries a new
                // client-request-id.
                assignClientRequestId(criteria);
                response = call(criteria);
                HttpResponse httpResponse = getHttpResponse(response, criteria);

                ResponseEntity<T> responseEntity = convertResponse(criteria, httpResponse, parameterizedTypeReference);

                HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();

                // Counts each response by status; zero adds no extra interaction time.
                criteria.getSessionFactory().measure(statusCode).addInteractionTime(0L);

                // The first response with a given status yields attempt 1, the next with the same
                // status yields 2, and so on; other statuses keep their own counts.
                AtomicInteger attempt = attempts.apply(statusCode);
                int millisByAttempt = getTimeoutByAttempt(attempt.get());
                // Default backoff for the default branch. Attempt 1 gives 30 × MILLIS_IN_SECOND,
                // attempt 2 gives MILLIS_IN_MINUTE, attempt 4 gives 5 × MILLIS_IN_MINUTE, and
                // attempt 5 and later give 20 × MILLIS_IN_MINUTE, which is capped here to 10 ×
                // MILLIS_IN_MINUTE.
                long timeout = Math.min(MILLIS_IN_MINUTE * 10, millisByAttempt);

                switch (statusCode) {
                    // These statuses go straight back to the caller without a retry; the caller
                    // handles 404, 400, 500 and the others itself.
                    case OK, GONE, ACCEPTED, CREATED, NOT_FOUND,
                        NO_CONTENT, BAD_REQUEST, CONTENT_TOO_LARGE,
                        METHOD_NOT_ALLOWED, INTERNAL_SERVER_ERROR, UNSUPPORTED_MEDIA_TYPE,
                        PARTIAL_CONTENT, CONFLICT, REQUESTED_RANGE_NOT_SATISFIABLE, PAYMENT_REQUIRED:
                        return responseEntity;
                    // The 429 case retries until its counter passes 20; the check after the switch
                    // then returns the response, but only after that last sleep has run.
                    case TOO_MANY_REQUESTS: {
                        criteria.getSessionFactory().addWarning(NotificationService.ID.error291).setOnline(true);
                        // Notify the tenant throttle about the 429 response.
                        TenantDownloadThrottle.tryNotify(criteria.getSessionFactory());

                        // check if message contains header with delay in seconds
                        long millisFromMS = SECONDS.toMillis(RestUtil.getRetryAfter(responseEntity.getHeaders()));
                        criteria.getSessionFactory().info("TOO_MANY_REQUEST: Timeout values from MS: {}, by attempt: {}", millisFromMS, millisByAttempt);
                        // The server's value wins only above 1000 ms. Example: Retry-After 5 gives
                        // 5000 ms; Retry-After 1 gives exactly 1000, so the attempt-based backoff
                        // is used instead.
                        long timeForSleep = millisFromMS > MILLIS_IN_SECOND ? millisFromMS : millisByAttempt;
                        timeout = Math.min(MAXIMUM_ONE_MINUTES_DELAY_IN_MILLISECOND * 10, timeForSleep);
                        // Add a small random offset so throttled threads do not all resume at once.
                        timeout += throttleResumeJitter(timeout);
                        // The discarded body is closed before the sleep, so a swapped temporary
                        // file or connection is not held for the whole backoff.
                        releaseDiscardedBody(responseEntity);
                        sleep(criteria, timeout);
                        break;
                    }
                    // With retries enabled, the thrown SocketException is caught by the
                    // IOException handler below in this same loop. That handler counts it under
                    // CONTINUE and waits MILLIS_IN_MINUTE before the next try.
                    case SERVICE_UNAVAILABLE:
                        if (retryIfServiceUnavailable) {
                            // Release the body; the SocketException is retried by the I/O handler below.
                            final HttpEntity entity = httpResponse.getEntity();
                            FileEntityProxy.cleanup(entity);
                            // Thrown inside the try block on purpose, so that the I/O retry path
                            // handles the 503.
                            throw new SocketException(statusCode.toString());
                        }
                        // otherwise - fall through to the next case
                    case REQUEST_TIMEOUT, GATEWAY_TIMEOUT, BAD_GATEWAY:
                        // A fail-fast call ends on 504 without retrying.
                        if (isGatewayTimeoutFinal(criteria, statusCode)) {
                            return responseEntity;
                        }
                        if (attempt.get() > 20) {
                            return responseEntity;
                        }
                        // Release the discarded body before retrying.
                        releaseDiscardedBody(responseEntity);
                        increaseTimeout(criteria, attempt.get());
                        break;
                    // Thrown inside the try block, so the CommonException handler below counts it
                    // under INTERNAL_SERVER_ERROR and then rethrows it, because its code is not
                    // PARSE.
                    case LOCKED:
                        throw CommonException.newBuilder()
                            .setId(ErrorCode.RESOURCE_LOCKED.getCode())
                            .setCode(LOCKED)
                            .build();
                    case FORBIDDEN:
                        // Only a repeated 403 throws. The first one refreshes the token in the
                        // UNAUTHORIZED branch in case the token was the cause.
                        if (attempt.get() > 1) {
                            String forbiddenBody = getResponseBody(criteria, responseEntity);
                            // The body is read as text to tell a quota 403 from a plain permission
                            // 403; each gets its own error id and code.
                            if (forbiddenBody.contains("ErrorQuotaExceeded")) {
                                throw CommonException.newBuilder()
                                    .setMessage("Forbidden response: \"%s\"", forbiddenBody)
                                    .setId(ErrorCode.MS_API_QUOTA_EXCEEDED.getCode())
                                    .setCode(MS_API_QUOTA_EXCEEDED)
                                    .build();
                            }
                            throw CommonException.newBuilder()
                                .setMessage("Forbidden response: \"%s\"", forbiddenBody)
                                .setId(ErrorCode.FORBIDDEN.getCode())
                                .setCode(ExceptionCode.FORBIDDEN)
                                .build();
                        }
                        // The first 403 is handled like a 401.
                    // When unauthorized, request is executed again with new OAuth token.
                    case UNAUTHORIZED: {
                        // Do not refresh token. Simply respond "as is".
                        if (criteria.isOAuthRequest() || criteria.isPreAuthenticated()
                            // Stop refresh token when secret is expired. AADSTS7000222: The provided client secret keys for app 'nnnnnnnnnnnnn' are expired.
                            || isExpiredClientSecret(getResponseBody(criteria, responseEntity))) {
                            // Do not refresh token. Simply respond "as is".
                            return responseEntity;
                        }
                        // A fail-fast call that still gets 401 after a token refresh is not retried.
                        if (isUnauthorizedFinal(criteria, attempt.get())) {
                            criteria.getSessionFactory().warn("Unauthorized after a token refresh, not retrying: {}", criteria);
                            return responseEntity;
                        }
                        // The cookie is dropped so that the next request is authorized only by the
                        // freshly fetched bearer token.
                        criteria.getHeaders().remove("Cookie");
                        // The true flag asks the OAuth2 gate for a new token rather than a cached
                        // one; the new header applies to every later attempt of this call.
                        criteria.setHeader("Authorization",
                            criteria.getSessionFactory().getGateFactory().getOAuth2Gate().authorizationToken(
                                true,
                                criteria.getResource(),
                                criteria.getGrantType()));
                        // A fail-fast call retries with the fresh token at once, skipping the backoff below.
                        if (criteria.isFailFastOnUnauthorized()) {
                            // Leaves the switch without sleeping or closing the discarded body;
                            // the second 401 is then stopped by isUnauthorizedFinal.
                            break;
                        }
                    }
                    // Reached by unlisted statuses and by a non-fail-fast 401 or first 403 after
                    // the token refresh; they wait the attempt-based timeout and retry.
                    default:
                        // Maximum retry reached
                        if (attempt.get() > 20) {
                            return responseEntity;
                        }
                        criteria.getSessionFactory().warn("Retry with timeout: {}, status: {}, attempt: {} of {}",
                            timeout, statusCode, attempt.get(), 20);
                        // Release the discarded body before retrying.
                        releaseDiscardedBody(responseEntity);
                        sleep(criteria, timeout);
                        break;
                }
                // Final guard for the cases that leave the switch with break, such as 429 and
                // fail-fast 401, so that no status loops forever.
                if (attempt.get() > 20) {
                    criteria.getSessionFactory().warn("Retry attempt now is \"{}\", the maximum allows is \"{}\", result status return: \"{}\""
                    , attempt, 20, statusCode);
                    return responseEntity;
                }
                criteria.getSessionFactory().warn("Retry attempt \"{}\", status: \"{}\"", attempt, statusCode);
            } catch (UnknownHostException ex) {
                // UnknownHostException is a subclass of IOException, so this catch must stay
                // before the IOException catch or it would never run.
                CommonException.ignore(ex);
                // Check the open-file limit first: at the cap, the resolver failure is not a DNS issue.
                final OpenFiles openFiles = currentOpenFiles();
                if (isOpenFileLimitReached(ex, openFiles)) {
                    throw openFileLimitReached(ex);
                }
                // Shares the CONTINUE counter with the IOException handler, so mixed DNS and
                // socket failures together use up the same 20 attempts.
                AtomicInteger attempt = attempts.apply(CONTINUE);
                if (attempt.get() > 20) {
                    throw CommonException.newBuilder()
                        .setMessage("%s. Check DNS and network settings.", ex.getMessage())
                        .setId(ErrorCode.CONNECTION.getCode())
                        .setCode(ExceptionCode.FORBIDDEN)
                        .setCause(ex)
                        .build();
                }
                criteria.getSessionFactory().warn("Retrying in hopes that the DNS issue has resolved itself, attempt {} of {}", attempt.get(), 20);
                sleep(criteria, MILLIS_IN_TEN_SECONDS);
            } catch (ClientProtocolException ex) {
                // apply increments the 401 counter and it is then reset to 0, so the next 401
                // starts a fresh token-refresh cycle.
                attempts.apply(UNAUTHORIZED).set(0);
                CommonException.ignore(ex);
                // This path has no attempt limit; a protocol error is retried every
                // MILLIS_IN_TEN_SECONDS for as long as it keeps occurring.
                criteria.getSessionFactory().warn("Endless repetition. Error: \"{}\"", ex.getMessage());
                sleep(criteria, MILLIS_IN_TEN_SECONDS);
            } catch (IOException ex) {
                CommonException.ignore(ex);
                // Fail at once when the failure comes from the open-file limit.
                if (isOpenFileLimitReached(ex, null)) {
                    throw openFileLimitReached(ex);
                }
                AtomicInteger attempt = attempts.apply(CONTINUE);
                if (attempt.get() > 20) {
                    criteria.getSessionFactory().addWarning(NotificationService.ID.error276, criteria.getUri());
                    // The error id tells a failure before any response (CONNECTION) from one after
                    // a response had arrived (GENERIC), such as a retried 503.
                    throw CommonException.newBuilder()
                        .setId(isNull(response) ? ErrorCode.CONNECTION.getCode() : ErrorCode.GENERIC.getCode())
                        .setCode(ExceptionCode.RETRY_REACHED)
                        .setCause(ex)
                        .build();
                }
                long delay = MILLIS_IN_SECOND;
                // Covers read and connect timeouts: the request timeouts are raised for the
                // current attempt before the next try.
                if (ex instanceof InterruptedIOException) {
                    increaseTimeout(criteria, attempt.get());
                    delay = SECONDS.toMillis(10);
                } else if (ex instanceof SSLException || ex instanceof SocketException) {
                    delay = MILLIS_IN_MINUTE;
                } else if (ex instanceof EOFException) {
                    // Asks the server for an uncompressed body after a truncated stream; the
                    // header stays for all later attempts of this call.
                    criteria.setHeader("Accept-Encoding", "identity");
                    delay = SECONDS.toMillis(10);
                }
                criteria.getSessionFactory().warn("Retry HTTP attempt \"{}\"", attempt.get());
                sleep(criteria, delay);
            } catch (CommonException ex) {
                CommonException.ignore(ex);
                // This counter is shared with 500 responses, so earlier 500s in the same call
                // reduce how many parse retries remain.
                AtomicInteger attempt = attempts.apply(INTERNAL_SERVER_ERROR);
                // Only parse failures from convertResponse are retried, at most 20 times with a
                // wait of MILLIS_IN_SECOND; LOCKED, FORBIDDEN and every other code propagate at
                // once.
                if (Objects.equals(ex.getCode(), ExceptionCode.PARSE) && attempt.get() <= 20) {
                    sleep(criteria, MILLIS_IN_SECOND);
                    criteria.getSessionFactory().warn("Try again to get a valid response \"{}\"", attempt.get());
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Copies up to {@link #MAX_DETACHED_ERROR_BODY_BYTES} of a swapped error response body
     * into memory when the caller expects an {@code InputStream}. The swapped source is
     * always closed so that its temporary file does not leak.
     */
    static InputStream detachSwappedErrorBody(final InputStream content, final Type type) {
        InputStream detached = content;
        // Only a caller that asked for a raw InputStream gets a copy; any other body type gets the
        // original stream object back.
        if (type == InputStream.class) {
            try {
                // readNBytes stops at the cap, so a longer error body is cut to its first
                // MAX_DETACHED_ERROR_BODY_BYTES bytes.
                detached = new ByteArrayInputStream(content.readNBytes(MAX_DETACHED_ERROR_BODY_BYTES));
            } catch (IOException ex) {
                // Keep the original stream when the read fails.
                CommonException.ignore(ex);
            }
        }
        // Runs for every type so that the swapped temporary file is always released; close
        // failures are ignored.
        ThrowableUtils.silentlyContinue(content::close, null);
        return detached;
    }

    private static void releaseDiscardedBody(ResponseEntity<?> responseEntity) {
        // Only stream bodies hold resources; parsed bodies need no release.
        if (responseEntity.getBody() instanceof InputStream stream) {
            ThrowableUtils.silentlyContinue(stream::close, null);
        }
    }

    /**
     * Gives the location for swapped temporary files; null when there is no session.
     */
    private static String getRepoPath(GateCriteria criteria) {
        if (nonNull(criteria.getSessionFactory())) {
            return RepositoryUtil.getRepositoryPath(criteria.getSessionFactory());
        }
        return null;
    }

    private static void increaseTimeout(GateCriteria criteria, int attempt) {
        // Timeouts only ever grow. Example: on attempt 2 both timeouts become at least
        // MILLIS_IN_MINUTE, and a larger configured value is kept.
        final int timeout = getTimeoutByAttempt(attempt);
        criteria
            .setConnectTimeout(Math.max(timeout, criteria.getConnectTimeout()))
            .setReadTimeout(Math.max(timeout, criteria.getReadTimeout()));
        criteria.getSessionFactory().info("Increase timeout to \"{}\"", formatTime(timeout));
    }

    private static HttpResponse getHttpResponse(ProxyResponse response, GateCriteria criteria) throws IOException {
        // Without swapping, the response is taken as returned by the proxy response; with
        // swapping, the body goes through a temporary file under the repository path.
        if (!SessionUtil.SWAP_HTTP_TRAFFIC) {
            return response.getResponse().returnResponse();
        }
        HttpResponseHandler responseHandler = new HttpResponseHandler(response);
        responseHandler.createTmpFile("rest-", getRepoPath(criteria));
        final HttpResponse httpResponse;
        try {
            httpResponse = response.handleResponse(responseHandler);
        } catch (EOFException ex) {
            CommonException.ignore(ex);
            StatusLine statusline = new BasicStatusLine(response.getProtocolVersion(),
                SERVICE_UNAVAILABLE.value(), "EOF occurred, present it as a result of 503 SERVICE_UNAVAILABLE");
            return new BasicHttpResponse(statusline);
        }
        HttpStatus httpStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
        switch (httpStatus) {
            // A 206 partial body is kept in memory and its temporary file is deleted; every other
            // status keeps the file-backed entity.
            case PARTIAL_CONTENT ->  {
                responseHandler.deleteTmpFile();
                httpResponse.setEntity(responseHandler.getByteArray());
            }
            default -> httpResponse.setEntity(responseHandler.getTmpFile());
        }
        return httpResponse;
    }

    private static void printRequestBody(GateCriteria criteria, String id, HttpStatus statusCode) {
        // Cannot be null when called from execute, which presets 500; the guard keeps the method
        // usable on its own.
        if (isNull(statusCode)) {
            return;
        }
        Object body = criteria.getBody();
        if (isNull(body)) {
            return;
        }
        // All checks run before any serialization, so non-debug sessions pay no cost.
        if (!criteria.getSessionFactory().isDebug()) {
            return;
        }
        try {
            String bodyToPrint = null;
            // Object and JSON bodies are printed for every status; the other formats are printed
            // only for failed responses or while profiling.
            if (Objects.equals(criteria.getBodyFormat(), BodyFormat.OBJECT)) {
                bodyToPrint = ApplicationContextProvider.getBean(ObjectMapper.class).writeValueAsString(body);
            } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.JSON)) {
                bodyToPrint = body.toString();
            } else if (responseIsFailed(statusCode) || criteria.getSessionFactory().isProfiling()) {
                // Print request body:
                // - if status code is not 200, 201, 202 or 204
                // - when profiling
                if (Objects.equals(criteria.getBodyFormat(), BodyFormat.BYTE_ARRAY)) {
                    // Decoded with the platform default charset.
                    bodyToPrint = new String((byte[]) body);
                } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.FILE)) {
                    bodyToPrint = ((File) body).getAbsolutePath();
                } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.MULTIPART)) {
                    // Reads the multipart entity into a string just for logging.
                    bodyToPrint = EntityUtils.toString(((HttpEntity) body));
                } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.FORM)) {
                    // noinspection unchecked
                    List<BasicNameValuePair> pairs = (List<BasicNameValuePair>) body;
                    bodyToPrint = pairs.stream().map(RestUtil::pairToString).collect(joining(",", "[", "]"));
                }
            }
            if (StringUtils.notEmpty(bodyToPrint)) {
                List<String> maskedValues = new ArrayList<>();
                // The client secret and, for the password grant, the user password are replaced
                // with their masked form wherever they occur in the printed text.
                maskedValues.add(SessionUtil.getClientSecret(criteria.getSessionFactory()));
                if (Objects.equals(GrantType.PASSWORD, criteria.getGrantType())) {
                    maskedValues.add(SessionUtil.getPassword(criteria.getSessionFactory()));
                }
                // Empty values are dropped first, because replacing an empty string would insert
                // the mask between every character.
                maskedValues.removeIf(String::isEmpty);
                for (String maskedValue : maskedValues) {
                    bodyToPrint = bodyToPrint.replace(maskedValue, mask(maskedValue));
                }
                criteria.getSessionFactory().debug("MS Graph API [{}] body: \"{}\"", id, bodyToPrint);
            }
        } catch (Throwable th) {
            // Catches everything because this runs in execute's finally block; an exception here
            // would replace the real result or error of the request.
            CommonException.ignore(th);
            criteria.getSessionFactory().warn("Cannot print request body \"{}\"", th.getMessage());
        }
    }

    /**
     * Receives values from the pairs, masks required values.
     * @param pair name - value pair
     * @return string representation of pair
     */
    private static String pairToString(final BasicNameValuePair pair) {
        final String name = pair.getName();
        String value = pair.getValue();
        // Only the client_assertion value is masked; all other form fields are printed as they
        // are.
        if (Objects.equals("client_assertion", name)) {
            value = StringUtils.mask(value);
        }
        return name + "=" + value;
    }

    /**
     * Checks that response has not successful status code.
     * @param statusCode status code
     * @return result
     */
    private static boolean responseIsFailed(HttpStatus statusCode) {
        return switch (statusCode) {
            // Only 200, 201, 202 and 204 count as success; for example 206 and 404 both count as
            // failed and make the body printable.
            case OK, ACCEPTED, CREATED, NO_CONTENT -> false;
            default -> true;
        };
    }

    private static <R> ResponseEntity<R> convertResponse(GateCriteria criteria, HttpResponse response, ParameterizedTypeReference<R> parameterizedTypeReference) {
        HttpStatus status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());

        ProxyStream stream = null;
        // A 204 carries no entity, so the stream stays null and the result has a null body.
        if (!Objects.equals(NO_CONTENT, status)) {
            try {
                stream = new ProxyStream(response.getEntity());
            } catch (IOException ex) {
                throw CommonException.build(ex);
            }
        }

        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        for (Header header : response.getAllHeaders()) {
            // set replaces earlier values, so for a repeated header only the last value is kept.
            headers.set(header.getName(), header.getValue());
        }

        // Returns null only when a parsed type is wanted and bytes are available; the raw stream
        // is returned when the caller asked for InputStream or the stream is empty.
        ResponseEntity<R> entity = binaryResponse(parameterizedTypeReference.getType(), stream, headers, status);
        if (nonNull(entity)) {
            return entity;
        }

        TypeFactory factory = ApplicationContextProvider.getObjectMapper().getTypeFactory();
        JavaType javaType = factory.constructType(parameterizedTypeReference.getType());

        try {
            // Jackson reads the body into the requested generic type; a failure here decides
            // whether the status or a PARSE error comes back.
            R body = ApplicationContextProvider.getObjectMapper().readValue(stream, javaType);
            return new ResponseEntity<>(body, headers, status);
        } catch (IOException ex) {
            // Without this, the unparsable 504 body would throw PARSE and be retried despite
            // fail-fast.
            if (isGatewayTimeoutFinal(criteria, status)) {
                // A fail-fast 504 with an unparsable body: close the stream and return the
                // status only, so the 504 is not retried.
                criteria.getSessionFactory().debug("Unparsable 504 Gateway Timeout body is dropped: {}", ex.getMessage());
                ThrowableUtils.silentlyContinue(stream::close, null);
                return new ResponseEntity<>(null, headers, status);
            }
            criteria.getSessionFactory().error("Parsing exception", ex);
            // An unparsable 401 body still returns the status, so the token-refresh branch in
            // execute0 can act on it; other statuses throw PARSE, which execute0 retries.
            if (Objects.equals(UNAUTHORIZED, status)) {
                return new ResponseEntity<>(null, headers, status);
            } else {
                throw CommonException.newBuilder()
                    .setMessage("Could not parse response content")
                    .setCode(ExceptionCode.PARSE)
                    .setCause(ex)
                    .build();
            }
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    private static <R> ResponseEntity<R> binaryResponse(Type type, InputStream content, MultiValueMap<String, String> headers, HttpStatus status) {
        try {
            // Note that the null check is negated: a null content skips straight to building an
            // entity with a null body.
            if (!isNull(content) && type != InputStream.class && content.available() != 0) {
                return null;
            }
            // Only non-200 swapped bodies are detached; a 200 stream is handed on still backed by
            // its file.
            if (SessionUtil.SWAP_HTTP_TRAFFIC && !Objects.equals(status, OK) && nonNull(content)) {
                content = detachSwappedErrorBody(content, type);
            }
            return new ResponseEntity<>((R) content, headers, status);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public static int getRetryAfter(HttpHeaders headers) {
        return getRetryAfter(headers.getFirst("Retry-After"));
    }

    /**
     * A missing header falls back to DEFAULT_RETRY_AFTER_SEC. A value that is not a plain integer,
     * such as an HTTP date, makes parseInt throw NumberFormatException.
     */
    public static int getRetryAfter(String retryAfter) {
        return Integer.parseInt(CommonUtils.valueOrDefault(retryAfter, DEFAULT_RETRY_AFTER_SEC));
    }

    /**
     * Whether a 504 ends the call without retrying; only for calls that opt into fail-fast.
     */
    static boolean isGatewayTimeoutFinal(GateCriteria criteria, HttpStatus statusCode) {
        // Both conditions are required: a 504 on a normal call, or another status on a fail-fast
        // call, is not final.
        return criteria.isFailFastOnGatewayTimeout()
            && Objects.equals(statusCode, HttpStatus.GATEWAY_TIMEOUT);
    }

    /**
     * Assigns a fresh {@code client-request-id} to a fail-fast call and asks the service
     * to return it in the response.
     */
    static String assignClientRequestId(GateCriteria criteria) {
        // Other calls get no id headers and null is returned.
        if (!criteria.isFailFastOnGatewayTimeout()) {
            return null;
        }
        String clientRequestId = StringUtils.uuid();
        criteria
            .setHeader(CLIENT_REQUEST_ID_HEADER, clientRequestId)
            .setHeader(RETURN_CLIENT_REQUEST_ID_HEADER, Boolean.TRUE.toString());
        return clientRequestId;
    }

    /**
     * Whether a 401 that already followed an in-call token refresh ends the call outright.
     * Only for calls that opt into fail-fast on unauthorized.
     */
    static boolean isUnauthorizedFinal(GateCriteria criteria, int attempt) {
        // Attempt 1 is the first 401, which still gets one token refresh; attempt 2 is the 401
        // after that refresh and ends the call.
        return criteria.isFailFastOnUnauthorized() && attempt > 1;
    }

    private static void sleep(GateCriteria criteria, long millis) {
        criteria.getSessionFactory().info("Sleep on: {}", formatTime(millis));
        // The log line comes before the sleep, so session logs show each wait as it begins.
        ThreadUtils.sleep(millis);
    }

    /**
     * Random jitter added to a 429 backoff so that throttled threads resume in staggered
     * order. The jitter is additive, proportional to the backoff and capped at
     * {@link #MAX_THROTTLE_JITTER_MS}.
     *
     * @param backoffMillis the backoff the caller is about to sleep on
     * @return the jitter to add, in the range 0..min(backoffMillis / 4, MAX_THROTTLE_JITTER_MS)
     */
    private static long throttleResumeJitter(long backoffMillis) {
        // Example: an 8000 ms backoff gives a cap of 2000, so 0 to 2000 ms is added; a 30000 ms
        // backoff hits the 5000 ms cap; a backoff under 4 ms adds nothing.
        final long cap = Math.min(backoffMillis / 4, MAX_THROTTLE_JITTER_MS);
        // The bound is exclusive, hence cap + 1 so that the cap itself can be drawn;
        // ThreadLocalRandom avoids contention between threads.
        return cap <= 0 ? 0 : ThreadLocalRandom.current().nextLong(cap + 1);
    }

    public static int getTimeoutByAttempt(int attempts) {
        return switch (attempts) {
            // Attempt 0 never comes from execute0, whose counters start at 1.
            case 0 -> (int) MILLIS_IN_TEN_SECONDS;
            case 1 -> (int) (MILLIS_IN_SECOND * 30);
            case 2 -> (int) MILLIS_IN_MINUTE;
            case 3 -> (int) MILLIS_IN_MINUTE * 2;
            case 4 -> (int) MILLIS_IN_MINUTE * 5;
            // Every attempt from 5 upward gets the same 20-minute value.
            default -> (int) MILLIS_IN_MINUTE * 20;
        };
    }

    public static long getTimeoutByAttempt(long timeout, int attemptNumber) {
        return switch (attemptNumber) {
            // Multiplies a base timeout: attempts 0 and 1 use it unchanged, then ×2, ×5, ×10 and
            // ×20. Example: base 3000 at attempt 3 gives 15000.
            case 0, 1 -> timeout;
            case 2 -> timeout * 2;
            case 3 -> timeout * 5;
            case 4 -> timeout * 10;
            default -> timeout * 10 * 2;
        };
    }

    public static HttpClient createHttpClient() {
        // Defaults to 10 pooled connections in total and 2 per route.
        return createHttpClient(10, 2);
    }

    public static HttpClient createHttpClient(int maxTotal, int maxPerRoute) {
        HttpClientBuilder builder = HttpClients.custom();
        try {
            // Wraps any failure in building the SSL context or registry in a CommonException.
            SSLContext sslContext = SSLContexts.createDefault();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
            Registry<ConnectionSocketFactory> registry = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", new PlainConnectionSocketFactory())
                .build();

            BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(registry);
            builder
                .setConnectionManager(connectionManager)
                .setSSLSocketFactory(sslsf);
        } catch (Exception ex) {
            throw CommonException.build(ex);
        }

        // The pooling manager is the one set on the builder last, so its totals are the limits the
        // built client applies.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(maxTotal);
        connManager.setDefaultMaxPerRoute(maxPerRoute);

        RequestConfig requestConfig
            = RequestConfig.custom()
            .setConnectionRequestTimeout(1200000)
            .build();

        return builder
            .setConnectionManager(connManager)
            .setDefaultRequestConfig(requestConfig)
            .build();
    }

    /**
     * A sample of the process's descriptor usage: open descriptors and the limit, or
     * {@linkplain #open open} {@code == -1} where the platform does not report the count.
     *
     * @param open descriptors in use, {@code -1} when unreported
     * @param max  the maximum descriptor count
     */
    record OpenFiles(long open, long max) {
    }

    /**
     * {@code null} where the platform does not report descriptor counts.
     */
    static OpenFiles currentOpenFiles() {
        // Only Unix-style JVM beans report descriptor counts; elsewhere null makes every
        // count-based check return false.
        if (!(ManagementFactory.getOperatingSystemMXBean()
                instanceof UnixOperatingSystemMXBean os)) {
            return null;
        }
        final long max = os.getMaxFileDescriptorCount();
        try {
            // The limit is read first, so a failing open-count read still leaves the maximum to
            // report.
            return new OpenFiles(os.getOpenFileDescriptorCount(), max);
        } catch (final Throwable th) {
            CommonException.ignore(th);
            // The count is unavailable: report the limit as reached only if an open is refused.
            return new OpenFiles(isDescriptorOpenRefused(DEV_NULL) ? max : -1, max);
        }
    }

    /**
     * Whether an open of {@code path} is refused for descriptor exhaustion. {@code false}
     * means success or any other open failure.
     */
    static boolean isDescriptorOpenRefused(final Path path) {
        // The channel is closed at once by try-with-resources, so the probe itself keeps no
        // descriptor.
        try (final FileChannel ignored = FileChannel.open(path, StandardOpenOption.READ)) {
            return false;
        } catch (final IOException ex) {
            // Only the message chain is checked, with no sample, so this cannot recurse back into
            // currentOpenFiles.
            return isOpenFileLimitReached(ex, null);
        }
    }

    /**
     * Whether {@code th}, or one of its causes up to ten levels deep, reports the open-file
     * limit, or {@code openFiles} shows the descriptor count within the headroom of the limit.
     * Traversal is depth-bounded because causes may cycle.
     */
    static boolean isOpenFileLimitReached(final Throwable th, final OpenFiles openFiles) {
        int depth = 0;
        for (Throwable cause = th; nonNull(cause) && depth < 10; cause = cause.getCause(), depth++) {
            // A plain substring check on each message in the chain.
            if (notEmpty(cause.getMessage()) && cause.getMessage().contains(TOO_MANY_OPEN_FILES)) {
                return true;
            }
        }
        // An unknown count (-1), an unreported platform or a non-positive limit never counts as
        // reached.
        if (isNull(openFiles) || openFiles.max() <= 0 || openFiles.open() < 0) {
            return false;
        }
        // Example: with max 1024 the limit counts as reached from 992 open descriptors upward.
        return openFiles.open() >= openFiles.max() - OPEN_FILES_HEADROOM;
    }

    /**
     * Builds the error for a reached open-file limit, which retrying cannot resolve.
     */
    private static CommonException openFileLimitReached(final Throwable cause) {
        // Sampled again for the message, so the counts reflect the moment the error is built.
        final OpenFiles openFiles = currentOpenFiles();
        return CommonException.newBuilder()
            .setMessage(
                "%s: the Transporter process has reached its open-file limit%s."
                    + " This is not a DNS or network issue.",
                TOO_MANY_OPEN_FILES,
                isNull(openFiles) || openFiles.open() < 0
                    ? ""
                    : " (%d of %d in use)".formatted(openFiles.open(), openFiles.max()))
            .setId(INTERNAL_ERROR.getCode())
            .setCode(IO)
            .setCause(cause)
            .build();
    }

    /**
     * AADSTS7000222: The provided client secret keys for app 'nnnnnnnnnnnnn' are expired.
     * @param error response from Microsoft
     * @return result
     */
    private static boolean isExpiredClientSecret(String error) {
        // A plain substring check on the already read response body.
        return error.contains("AADSTS7000222");
    }

    private static <T> String getResponseBody(GateCriteria criteria, ResponseEntity<T> responseEntity) {
        // Starts empty so that callers' contains checks still work when the conversion fails; the
        // failure is only logged.
        String value = "";
        try {
            value = StringUtils.asString(responseEntity.getBody());
        } catch (Throwable th) {
            criteria.getSessionFactory().error(th.getMessage(), th);
        }
        return value;
    }
}
