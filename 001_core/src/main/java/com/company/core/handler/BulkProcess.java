/*
 * Consumes a shared blocking queue in batches of up to maxPackSize elements and passes each
 * non-empty batch to process. The loop ends only when a batch comes back empty while the shared
 * finished flag is set. Producers add elements with offer and set the flag when done. A failing
 * batch goes to handleFailure, which registers the error on the session, and the loop keeps
 * running.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BulkProcess<T> implements Runnable {
    /**
     * Upper bound for a single poll, so the finished flag is rechecked at least this often.
     */
    private static final long FINISH_CHECK_SLICE_MILLIS = 100;
    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<T> queue;
    private final AtomicBoolean finished;
    private final long pollTimeoutMillis;
    private final int maxPackSize;

    public BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished, int maxPackSize) {
        // Uses a default poll timeout of Constants.MILLIS_IN_SECOND milliseconds.
        this(sessionFactory, queue, finished, maxPackSize, Constants.MILLIS_IN_SECOND);
    }

    public BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished, int maxPackSize, long pollTimeoutMillis) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.maxPackSize = maxPackSize;
        this.pollTimeoutMillis = pollTimeoutMillis;
    }

    @Override
    public void run() {
        for (; ; ) {
            try {
                List<T> request = obtainRequest();
                // An empty batch with the flag still unset simply loops and polls again.
                if (request.isEmpty()) {
                    if (finished.get()) {
                        return;
                    }
                } else {
                    process(request);
                }
            } catch (Throwable t) {
                handleFailure(t);
            }
        }
    }

    protected abstract void process(List<T> request);

    protected void handleFailure(Throwable t) {
        sessionFactory.registerError(t);
    }

    /**
     * Stops at the first poll that yields nothing, so a batch can be shorter than maxPackSize.
     * Because the loop is a do-while, it polls at least once even when maxPackSize is 0 or less.
     */
    private List<T> obtainRequest() {
        List<T> request = new ArrayList<>();
        do {
            T element = pollNext();
            if (Objects.isNull(element)) {
                break;
            }
            request.add(element);
        } while (request.size() < maxPackSize);
        return request;
    }

    /**
     * Example: with a 1000 ms timeout, up to ten 100 ms polls are made. It returns early, possibly
     * with null, once the finished flag is set.
     */
    private T pollNext() {
        long start = DatetimeUtils.getNanoSecTime();
        long timeout = pollTimeoutMillis;
        do {
            // Poll in short slices so the finished flag is checked regularly
            T element = QueueUtils.poll(queue, Math.min(timeout, FINISH_CHECK_SLICE_MILLIS), TimeUnit.MILLISECONDS);
            if (Objects.nonNull(element)) {
                return element;
            }
            if (finished.get()) {
                return queue.poll();
            }
            long spentTime = DatetimeUtils.getNanoSecTime() - start;
            // The remaining time is recomputed from the elapsed nanoseconds, so slow polls do not
            // stretch the total wait.
            timeout = pollTimeoutMillis - TimeUnit.NANOSECONDS.toMillis(spentTime);
        } while (timeout > 0);
        return null;
    }

    public void offer(T t) {
        QueueUtils.offer(t, queue);
    }

}
