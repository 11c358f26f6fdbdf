/*
 * Carries one request (the holder) to a worker and its result back: the worker finishes it with
 * successful or failed, and getResult waits for that, rethrowing a failure. While waiting, the
 * session of the waiting thread is checked for cancellation once a second.
 */
package com.company.core.process;

import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProcessHolder<H, R> {
    private final H holder;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile R result;
    private volatile Throwable error;

    public ProcessHolder(H holder) {
        this.holder = holder;
    }

    public H getHolder() {
        return holder;
    }

    /**
     * Only the first of successful and failed takes effect.
     */
    public synchronized void successful(R result) {
        if (isFinished()) {
            return;
        }
        this.result = result;
        done.countDown();
    }

    public synchronized void failed(Throwable error) {
        if (isFinished()) {
            return;
        }
        this.error = error;
        done.countDown();
    }

    public boolean isFinished() {
        return done.getCount() == 0;
    }

    public boolean hasError() {
        return Objects.nonNull(error);
    }

    public Throwable getError() {
        return error;
    }

    public String getErrorMessage() {
        return Objects.isNull(error) ? null : error.getMessage();
    }

    public R getResult() {
        SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        try {
            while (!done.await(1, TimeUnit.SECONDS)) {
                if (Objects.nonNull(sessionFactory)) {
                    sessionFactory.isAborted();
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.cast(ex);
        }
        if (hasError()) {
            throw CommonException.cast(error);
        }
        return result;
    }

    /**
     * Drains the queue and closes every stream it held, so discarded results release their
     * connections; a failed holder or a failed close is only logged.
     */
    public static <H> void closeResults(BlockingQueue<ProcessHolder<H, InputStream>> queue, SessionFactory<?, ?> sessionFactory) {
        List<ProcessHolder<H, InputStream>> pending = new ArrayList<>();
        queue.drainTo(pending);
        for (ProcessHolder<H, InputStream> holder : pending) {
            try (InputStream is = holder.getResult()) {
                // Nothing to read; the stream is only closed.
            } catch (IOException | RuntimeException e) {
                sessionFactory.warn("Failed to close a dropped stream: {}", e.getMessage());
            }
        }
    }
}
