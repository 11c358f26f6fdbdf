/*
 * Drains queued holders in packs of up to packSize, sends each pack as one batch request through
 * the attachment gate, and matches each per-item response back to its holder by request id. work
 * keeps polling until a poll yields nothing and the shared finished flag is set, so items queued
 * before the flag is set are still drained. process repeats the request for whatever is left in
 * the pack: completed, ignored and skipped items are removed, and failing ones stay for the next
 * round. execRequest falls back to sending items one at a time when the batch body cannot be
 * parsed.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessHolder;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.BatchGate;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Response;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

public abstract class AbstractBatchLoader<T, R, S extends OutlookSessionFactory<?, ?>> extends AbstractLoader<T, R, S> {
    /**
     * Number of holders per batch request; the constructor caps it at 20.
     */
    private final int packSize;
    /**
     * Used to build a fresh batch gate on every execRequest call.
     */
    private final GateCriteria criteria;

    public AbstractBatchLoader(GateCriteria criteria, S sessionFactory,
                               BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, T>> attachments,
                               AtomicBoolean finished, int packSize) {
        super(sessionFactory, attachments, finished);
        // Only an upper bound is checked; with packSize 0 the do-while in getBatchCriteria still
        // polls once, so packs hold a single item.
        if (packSize > 20) {
            throw CommonException.build("Max pack size for $batch request is %s", 20);
        }
        this.packSize = packSize;
        this.criteria = criteria;
    }

    @Override
    public void work() {
        Map<String, ProcessHolder<Pair<GateCriteria, R>, T>> batch;
        // Spins on short polls while the queue is empty and the flag is unset; it returns only
        // when a poll yields nothing, finished is true and the queue is still empty.
        while (true) {
            batch = getBatchCriteria();
            if (batch.isEmpty()) {
                if (isFinished() && getAttachments().isEmpty()) {
                    return;
                }
                continue;
            }
            process(batch);
        }
    }

    private Map<String, ProcessHolder<Pair<GateCriteria, R>, T>> getBatchCriteria() {
        Map<String, ProcessHolder<Pair<GateCriteria, R>, T>> batch = new HashMap<>();
        do {
            // A null holder ends the pack early, so a pack may hold fewer than packSize items.
            ProcessHolder<Pair<GateCriteria, R>, T> holder = QueueUtils.shortPoll(getAttachments());
            if (Objects.isNull(holder)) {
                break;
            }
            // Keyed by request id, so a second holder with the same id replaces the first in the
            // pack.
            batch.put(holder.getHolder().getLeft().getRequestId(), holder);
        } while (batch.size() < packSize);
        return batch;
    }

    private void process(Map<String, ProcessHolder<Pair<GateCriteria, R>, T>> batch) {
        // Counts caught failures across every round and item of this pack, not per item.
        int attempts = 0;
        do {
            List<Response<T>> responses = execRequest(batch, false);
            int retryAfterSec = 0;
            for (Response<T> response : responses) {
                String responseId = response.getId();
                // A response without an id can only be matched when the pack holds exactly one
                // item.
                if (StringUtils.isEmpty(responseId) && batch.size() == 1) {
                    responseId = batch.entrySet().stream().findFirst().orElseThrow(IllegalArgumentException::new).getKey();
                }
                ProcessHolder<Pair<GateCriteria, R>, T> holder = batch.get(responseId);
                HttpStatus httpStatus = HttpStatus.valueOf(response.getStatus());
                // Records the status with zero interaction time.
                getSessionFactory().measure(httpStatus).addInteractionTime(0L);
                if (ignoreResponse(httpStatus, holder)) {
                    batch.remove(responseId);
                    continue;
                }
                try {
                    // True only for 200; throttling and timeout statuses return false and leave
                    // the item for another round, while other statuses throw into the catch below.
                    if (validateResponse(httpStatus)) {
                        holder.successful(response.getBody());
                        complete(holder);
                        batch.remove(responseId);
                    } else {
                        retryAfterSec = RestUtil.getRetryAfter(response.getHeaders().get(HttpHeaders.RETRY_AFTER));
                    }
                } catch (Throwable th) {
                    CommonException.ignore(th);
                    // Gone, not-found, parse and internal-error codes drop the item with a warning
                    // instead of retrying.
                    if (skipItem(th, holder.getHolder().getLeft())) {
                        batch.remove(responseId);
                        getSessionFactory().warn("skip item \"{}\"", holder.getHolder().getRight());
                        continue;
                    }
                    retryAfterSec = RestUtil.getRetryAfter(response.getHeaders().get(HttpHeaders.RETRY_AFTER));
                    // Post-increment means the check trips on the 22nd caught failure; the item is
                    // then dropped if the retry limit counts as reached, otherwise it fails, the
                    // error is registered and the item is removed while the rest of the pack goes on.
                    if (attempts++ > 20) {
                        if (OutlookUtil.isRetryReached(th, getSessionFactory(), batch.get(responseId).getHolder().getLeft().getUri())) {
                            batch.remove(responseId);
                            continue;
                        }
                        holder.failed(th);
                        getSessionFactory().registerError(th);
                        batch.remove(responseId);
                    }
                }
            }
            // Only the Retry-After value read last in this round is used; zero retries at once.
            if (retryAfterSec > 0) {
                ThreadUtils.sleep(retryAfterSec, TimeUnit.SECONDS);
            }
        } while (!batch.isEmpty());
    }

    /**
     * Default hook keeps every response; an override returning true drops the item before its
     * status is validated.
     */
    protected boolean ignoreResponse(HttpStatus response, ProcessHolder<Pair<GateCriteria, R>, T> holder) {
        return false;
    }

    protected abstract ParameterizedTypeReference<BatchResponse<T>> getBatchResponseType();

    private List<Response<T>> execRequest(Map<String, ProcessHolder<Pair<GateCriteria, R>, T>> batch, boolean nullIfParsingError) {
        BatchGate<T> batchGate = getSessionFactory().getGateFactory().getAttachmentGate().batch(criteria);
        int attempts = 0;
        while (true) {
            try {
                return batchGate.process(batch.values().stream().map(h -> h.getHolder().getLeft()).collect(Collectors.toList()),
                        getBatchResponseType());
            } catch (Throwable th) {
                // a ClassCastException while reading the batch response is retried a limited number of times
                if (th instanceof ClassCastException && attempts++ <= 20) {
                    continue;
                }
                // A CommonException that is not a parse error is rethrown unchanged, while any
                // other throwable is wrapped below.
                if (th instanceof CommonException ex) {
                    if (Objects.equals(ex.getCode(), ExceptionCode.PARSE)) {
                        // Per-item calls pass true, so a parse failure there returns null instead
                        // of splitting again.
                        if (nullIfParsingError) {
                            return null;
                        }
                        // resend each item on its own to find and skip the ones that cannot be parsed
                        List<Response<T>> responses = new ArrayList<>();
                        Iterator<Map.Entry<String, ProcessHolder<Pair<GateCriteria, R>, T>>> iterator = batch.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, ProcessHolder<Pair<GateCriteria, R>, T>> entry = iterator.next();
                            ProcessHolder<Pair<GateCriteria, R>, T> value = entry.getValue();
                            // For example, a pack of three with one unparseable item yields three
                            // single requests; the unparseable one is dropped and the other two
                            // responses are combined.
                            List<Response<T>> results = execRequest(Collections.singletonMap(entry.getKey(), value), true);
                            if (Objects.isNull(results)) {
                                R row = value.getHolder().getRight();
                                skipItem(th, value.getHolder().getLeft());
                                getSessionFactory().warn("skip by parse exception \"{}\"", row);
                                // Removing the entry from the caller's map keeps process from
                                // waiting for a response that will never arrive.
                                iterator.remove();
                            } else {
                                responses.addAll(results);
                            }
                        }
                        return responses;
                    } else {
                        throw ex;
                    }
                }
                throw CommonException.build(th);
            }
        }
    }
}
