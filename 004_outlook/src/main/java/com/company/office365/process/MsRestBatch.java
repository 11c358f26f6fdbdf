/*
 * Sends Graph GET requests that share one credential set, one Graph version and one response type
 * together through $batch. handle queues a request and returns its holder at once; one drain task
 * at a time takes up to 20 queued requests, posts them as one $batch on behalf of the first
 * request's session, and settles each holder from its sub-response: 2xx gives the body, 404 gives
 * null, 410 fails with RESOURCE_GONE, throttling and server-busy statuses go back into the queue
 * after Retry-After (at most 20 times), anything else fails. The mailbox throttle permit that the
 * gate took for a request is released once its holder is settled.
 *
 * @param <T> body type of the sub-responses.
 */
package com.company.office365.process;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.data.BodyFormat;
import com.company.core.process.ProcessHolder;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Response;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Error;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * One instance serves one body type and one Graph version. Its queue and draining flag are the
 * only state shared between handle callers and the drain thread. Entries move between the two
 * through the concurrent queue alone, with no other locking.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MsRestBatch<T> {

    // Most sub-requests put in one $batch post; each drain polls at most this many entries.
    private static final int MAX_PACK_SIZE = 20;
    // Retries allowed per entry for throttling and server-busy answers, counted in Entry.attempts.
    private static final int MAX_ATTEMPTS = 20;

    // Shared by every MsRestBatch instance. The cached pool starts threads as drains of different
    // instances need them, and the daemon flag keeps these threads from holding the JVM open.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "ms-rest-batch");
        thread.setDaemon(true);
        return thread;
    });

    private final ParameterizedTypeReference<BatchResponse<T>> batchTypeReference;
    private final String version;
    private final ConcurrentLinkedQueue<Entry> queue = new ConcurrentLinkedQueue<>();
    // True from the moment a drain task is handed to the executor until that task ends.
    // compareAndSet on it keeps at most one pack of this instance in flight, so polling, sending,
    // requeueing and Entry.attempts are touched by one thread at a time.
    private final AtomicBoolean draining = new AtomicBoolean(false);

    public MsRestBatch(ParameterizedTypeReference<T> bodyTypeReference, String version) {
        // Builds BatchResponse<T> at runtime from the body type, so the sub-response bodies are
        // read as T. For example, a reference to a message type gives BatchResponse of that
        // message type.
        this.batchTypeReference = ParameterizedTypeReference.forType(ResolvableType.forClassWithGenerics(
                BatchResponse.class, ResolvableType.forType(bodyTypeReference.getType())).getType());
        this.version = version;
    }

    // Does not block. The caller gets the holder right away, and settle completes it once the
    // entry leaves the batch for good.
    public ProcessHolder<Pair<GateCriteria, SessionFactory>, T> handle(Pair<GateCriteria, SessionFactory> pair) {
        ProcessHolder<Pair<GateCriteria, SessionFactory>, T> holder = new ProcessHolder<>(pair);
        queue.offer(new Entry(holder));
        drain();
        return holder;
    }

    private void drain() {
        // The empty check avoids starting a task for nothing. A caller that loses the
        // compareAndSet relies on the running task's finally block to pick up its entry.
        if (queue.isEmpty() || !draining.compareAndSet(false, true)) {
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                List<Entry> pack = new ArrayList<>();
                Entry entry;
                // Polls in queue order, so requeued entries go behind those that are already
                // waiting.
                while (pack.size() < MAX_PACK_SIZE && Objects.nonNull(entry = queue.poll())) {
                    pack.add(entry);
                }
                if (!pack.isEmpty()) {
                    send(pack);
                }
            } finally {
                // The flag must be cleared before the recursive drain. Otherwise that call would
                // see true and return, and requests offered during the send would stay queued
                // until the next handle call.
                draining.set(false);
                // Requests queued while this pack was on its way start the next drain.
                drain();
            }
        });
    }

    private void send(List<Entry> pack) {
        // Ids are "1" to "n" in pack order, derived from the map size before each put, so they are
        // unique within a pack of at most 20. Answered ids are removed below, and whatever remains
        // got no sub-response.
        Map<String, Entry> byId = new LinkedHashMap<>();
        List<Map<String, Object>> requests = new ArrayList<>();
        for (Entry entry : pack) {
            GateCriteria criteria = entry.holder.getHolder().getLeft();
            String id = String.valueOf(byId.size() + 1);
            byId.put(id, entry);
            Map<String, Object> request = new HashMap<>();
            request.put("id", id);
            request.put("method", HttpMethod.GET.name());
            // The sub-request URL drops the version segment, because the outer $batch URL carries
            // it.
            request.put("url", Office365Util.getBatchUrl(criteria.getUri()));
            Map<String, String> headers = new HashMap<>();
            criteria.getHeaders().forEach((name, values) -> {
                // Authorization is left out because the outer post carries the one token for the
                // pack. Of a multi-valued header, only the first value is sent.
                if (!HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name) && !values.isEmpty()) {
                    headers.put(name, values.getFirst());
                }
            });
            request.put("headers", headers);
            requests.add(request);
        }

        // The first entry's session, resource and grant type stand for the whole pack. All entries
        // of one instance are meant to share one credential set.
        Pair<GateCriteria, SessionFactory> first = pack.getFirst().holder.getHolder();
        SessionFactory<?, ?> sessionFactory = first.getRight();
        GateCriteria criteria = GateCriteria.create(String.join("/", Office365Util.getGraphUrl(), version, "$batch"))
                .setHttpMethod(HttpMethod.POST)
                .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                .setResource(first.getLeft().getResource())
                .setGrantType(first.getLeft().getGrantType())
                .setSessionFactory(sessionFactory)
                .setBody(Collections.singletonMap("requests", requests), BodyFormat.OBJECT);

        List<Response<T>> responses;
        try {
            // The token is requested anew for every pack, so a long retry loop does not reuse an
            // expired one.
            criteria.setHeader(HttpHeaders.AUTHORIZATION, sessionFactory.getGateFactory().getOAuth2Gate()
                    .authorizationToken(false, criteria.getResource(), criteria.getGrantType()));
            ResponseEntity<BatchResponse<T>> responseEntity = RestUtil.execute(criteria, batchTypeReference, true);
            BatchResponse<T> body = responseEntity.getBody();
            // A non-2xx outer status, or a body without a responses list, fails the whole pack
            // through the catch below.
            if (!responseEntity.getStatusCode().is2xxSuccessful() || Objects.isNull(body)
                    || Objects.isNull(body.getResponses())) {
                throw CommonException.newBuilder()
                        .setId(ErrorCode.GENERIC.getCode())
                        .setMessage("Batch request \"%s\" failed with status %s", criteria.getUri(), responseEntity.getStatusCode())
                        .build();
            }
            responses = body.getResponses();
        } catch (Throwable th) {
            pack.forEach(entry -> settle(entry, null, th));
            return;
        }

        // Largest Retry-After among the retried answers. For example, answers carrying "3" and
        // "10" give one 10-second wait, and an answer without the header counts as 1.
        int retryAfter = 0;
        for (Response<T> response : responses) {
            // Removing the entry means a second answer with the same id, or an id this pack never
            // sent, is skipped.
            Entry entry = byId.remove(response.getId());
            if (Objects.isNull(entry)) {
                continue;
            }
            // resolve returns null for a code that HttpStatus does not list.
            HttpStatus status = HttpStatus.resolve(response.getStatus());
            if (Objects.isNull(status)) {
                settle(entry, null, CommonException.build("Unknown status %s of \"%s\"", response.getStatus(),
                        entry.holder.getHolder().getLeft().getUri()));
            } else if (status.is2xxSuccessful()) {
                settle(entry, response.getBody(), null);
            } else if (status == HttpStatus.NOT_FOUND) {
                // A missing item is a success with a null result, not a failure.
                settle(entry, null, null);
            } else if (status == HttpStatus.GONE) {
                settle(entry, null, CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_GONE).build());
            } else if ((status == HttpStatus.TOO_MANY_REQUESTS || status == HttpStatus.SERVICE_UNAVAILABLE
                    || status == HttpStatus.GATEWAY_TIMEOUT || status == HttpStatus.INTERNAL_SERVER_ERROR)
                    && entry.attempts++ < MAX_ATTEMPTS) {
                Map<String, String> headers = CommonUtils.valueOrDefault(response.getHeaders(), Collections.emptyMap());
                String value = headers.entrySet().stream()
                        .filter(n -> HttpHeaders.RETRY_AFTER.equalsIgnoreCase(n.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
                retryAfter = Math.max(retryAfter, StringUtils.isEmpty(value) ? 1 : RestUtil.getRetryAfter(value));
                // Requeued without settling, so the entry keeps its mailbox throttle permit until
                // a final answer.
                queue.offer(entry);
            } else {
                settle(entry, null, toException(entry, status, response.getBody()));
            }
        }
        // A sub-request that got no answer is sent again.
        byId.values().forEach(queue::offer);
        if (retryAfter > 0) {
            // The wait runs inside the drain task while draining is still true. No pack of this
            // instance is sent until it ends, and then the finally block drains the requeued
            // entries.
            ThreadUtils.sleep(retryAfter, TimeUnit.SECONDS);
        }
    }

    // Reads the Graph error code and message when the body is a BaseResponse. A 429 or 500 only
    // reaches this point after the retries are used up, and each of those statuses gets its own id
    // and code. A MailboxNotEnabledForRESTAPI code gets its own id; every other case keeps GENERIC
    // with DEFAULT.
    private CommonException toException(Entry entry, HttpStatus status, Object body) {
        Error error = body instanceof BaseResponse baseResponse ? baseResponse.getError() : null;
        String code = Objects.nonNull(error) ? error.getCode() : null;
        CommonException.Builder builder = CommonException.newBuilder()
                .setId(ErrorCode.GENERIC.getCode())
                .setCode(ExceptionCode.DEFAULT)
                .setMessage("Url: \"%s\", status: \"%s\", code: \"%s\", message: \"%s\"",
                        entry.holder.getHolder().getLeft().getUri(), status, code,
                        Objects.nonNull(error) ? error.getMessage() : null);
        if (status == HttpStatus.TOO_MANY_REQUESTS) {
            builder.setId(ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode()).setCode(ExceptionCode.THROTTLING);
        } else if (status == HttpStatus.INTERNAL_SERVER_ERROR) {
            builder.setId(ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode()).setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR);
        } else if ("MailboxNotEnabledForRESTAPI".equals(code)) {
            builder.setId(ErrorCode.MAILBOX_REST_API_NOT_ENABLED.getCode());
        }
        return builder.build();
    }

    // The release is in finally, so the permit is returned even when completing the holder throws.
    // Nothing is released when the criteria carry no mailbox key.
    private void settle(Entry entry, T result, Throwable th) {
        GateCriteria criteria = entry.holder.getHolder().getLeft();
        try {
            if (Objects.isNull(th)) {
                entry.holder.successful(result);
            } else {
                entry.holder.failed(th);
            }
        } finally {
            if (Objects.nonNull(criteria.getMailboxKey())) {
                GraphMailboxThrottle.release(criteria.getMailboxKey());
            }
        }
    }

    // Pairs the caller's holder with its retry count. The count survives requeueing because the
    // same Entry object goes back into the queue.
    private final class Entry {
        private final ProcessHolder<Pair<GateCriteria, SessionFactory>, T> holder;
        private int attempts;

        private Entry(ProcessHolder<Pair<GateCriteria, SessionFactory>, T> holder) {
            this.holder = holder;
        }
    }
}
