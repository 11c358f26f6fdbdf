/*
 * Worker that takes handlers from a shared queue and runs them until the queue is empty and the
 * producer has set the finished flag. A failure the handler calls ignorable is collected and
 * logged; any other failure is registered as the session's error, and the worker stops once the
 * session is aborted.
 */
package com.company.core.worker.concurrent;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConcurrentHandleProcessor implements Runnable {
    private static final long POLL_MILLIS = 100;

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<? extends ConcurrentHandler> queue;
    private final AtomicBoolean finished;
    private final List<CommonException> ignorableExceptions;

    public ConcurrentHandleProcessor(SessionFactory<?, ?> sessionFactory, BlockingQueue<? extends ConcurrentHandler> queue,
                                     AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.ignorableExceptions = ignorableExceptions;
    }

    @Override
    public void run() {
        while (true) {
            sessionFactory.isAborted();
            ConcurrentHandler handler = QueueUtils.poll(queue, POLL_MILLIS, TimeUnit.MILLISECONDS);
            if (Objects.isNull(handler)) {
                if (finished.get() && queue.isEmpty()) {
                    return;
                }
                continue;
            }
            try {
                handler.executeConcurrentProcess();
            } catch (Throwable th) {
                CommonException ex = CommonException.cast(th);
                if (handler.isIgnorableException(ex)) {
                    ignorableExceptions.add(ex);
                    sessionFactory.warn("Item skipped: {}", ex.getMessage());
                } else {
                    sessionFactory.registerError(ex);
                    return;
                }
            }
        }
    }
}
