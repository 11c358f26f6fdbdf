/*
 * Base for a worker that consumes holders from a shared blocking queue until a shared finished
 * flag is set, with subclasses supplying the loop in work and the per-item completion step. run
 * wraps work so that any throwable is registered with the session factory rather than escaping the
 * thread. validateResponse maps an HTTP status to success, retry or a coded exception, and
 * skipItem decides which of those exception codes drop an item with a warning instead of failing
 * it.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessHolder;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpStatus;

public abstract class AbstractLoader<T, R, S extends OutlookSessionFactory<?, ?>> implements Runnable {

    /**
     * Shared with the producer side; it is only read here.
     */
    private AtomicBoolean finished;
    private S sessionFactory;
    private BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, T>> attachments;

    public AbstractLoader(S sessionFactory, BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, T>> attachments, AtomicBoolean finished) {
        this.sessionFactory = sessionFactory;
        this.attachments = attachments;
        this.finished = finished;
    }

    @Override
    public final void run() {
        try {
            work();
        } catch (Throwable th) {
            getSessionFactory().registerError(th);
        }
    }

    protected abstract void work();

    /**
     * Returns true, after adding a warning with the item URI, for gone or not-found codes
     * (error275) and parse or internal-error codes (error276); any other code or
     * non-CommonException returns false.
     */
    protected boolean skipItem(Throwable th, GateCriteria criteria) {
        if (th instanceof CommonException ex) {
            String details = criteria.getUri();
            switch (ex.getCode()) {
                case RESOURCE_GONE, RESOURCE_NOT_FOUND ->{
                    getSessionFactory().addWarning(NotificationService.ID.error275, details);
                    return true;
                }
                case PARSE, MS_GRAPH_INTERNAL_ERROR ->{
                    getSessionFactory().addWarning(NotificationService.ID.error276, details);
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    /**
     * 200 gives true; 429 adds a warning and gives false; 424, 408, 504 and 503 give false so the
     * caller retries; 410, 404 and 500 throw codes that skipItem treats as skippable.
     */
    protected final boolean validateResponse(HttpStatus status) {
        return switch (status) {
            case OK -> true;
            case TOO_MANY_REQUESTS ->{
                sessionFactory.addWarning(NotificationService.ID.error291).setOnline(true);
                yield false;
            }
            case FAILED_DEPENDENCY -> false;
            case REQUEST_TIMEOUT, GATEWAY_TIMEOUT, SERVICE_UNAVAILABLE -> false;
            case GONE -> throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_GONE).build();
            case NOT_FOUND -> throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_NOT_FOUND).build();

            case INTERNAL_SERVER_ERROR -> throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode()).setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR).build();
            // Any other status, for example 403, throws a RETRY_REACHED-coded exception naming the
            // status.
            default -> throw CommonException.newBuilder().setMessage("Fail to read \"%s\"!", status)
                    .setCode(ExceptionCode.RETRY_REACHED).build();
        };
    }

    /**
     * Called by the batch loader right after holder.successful has stored the response body.
     */
    protected abstract void complete(ProcessHolder<Pair<GateCriteria, R>, T> holder);

    public BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, T>> getAttachments() {
        return attachments;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    public boolean isFinished() {
        return finished.get();
    }
}
