/*
 * Holds the shared stop flag, the first out-of-memory error and an interrupted flag for a group of
 * download workers. Workers call isStopped between items and route their failures through
 * registerUnlessStopped. The owning manager calls stop, then awaitAll with a deadline, then reads
 * wasInterrupted and outOfMemory to decide what to rethrow and whether to restore the interrupt.
 */
package com.company.office365.onedrive.worker;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.ThrowableUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks the shutdown of a pool of download workers and their handler futures.
 * It tracks two conditions :
 * - If the thread waiting for the workers is interrupted while waiting, that fact must be available
 * - If an out-of-memory is surfaced on any of the worker threads after the stop, it must be available.
 */
class WorkerShutdown {

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicReference<Throwable> outOfMemory = new AtomicReference<>();
    /**
     * Set only by awaitOne when a wait is interrupted, and never cleared.
     */
    private volatile boolean interrupted;

    boolean isStopped() {
        return stopped.get();
    }

    /**
     * Synchronized with registerUnlessStopped so that no error is registered with the session
     * once the stop has been latched.
     */
    synchronized void stop() {
        stopped.set(true);
    }

    /**
     * Registers a handler failure with the session unless stopped; once stopped, only an
     * out-of-memory error is kept and anything else is ignored.
     */
    synchronized void registerUnlessStopped(SessionFactory<?, ?> sessionFactory, Throwable t) {
        if (stopped.get()) {
            recordOutOfMemory(t);
        } else {
            sessionFactory.registerError(t);
        }
    }

    private void recordOutOfMemory(Throwable t) {
        if (!ThrowableUtils.isOutOfMemory(t)) {
            CommonException.ignore(t);
            return;
        }
        // The first out-of-memory error is kept, and later distinct ones are attached to it as
        // suppressed. The same instance seen twice is not added to itself, which addSuppressed
        // would reject.
        if (!outOfMemory.compareAndSet(null, t)) {
            Throwable first = outOfMemory.get();
            if (first != t) {
                first.addSuppressed(t);
            }
        }
    }

    /**
     * Waits for the given futures to be done, bounded overall by the deadline.
     *
     * @return the number of futures which were still running when the deadline passed, 0 meaning
     * every future is done
     */
    int awaitAll(List<Future<?>> futures, long deadlineNanos) {
        int stillRunning = 0;
        // Example: with a 10 second deadline, if the first future takes 7 seconds the second gets
        // only the remaining 3, since every wait uses the same deadline.
        for (Future<?> future : futures) {
            if (!awaitOne(future, deadlineNanos)) {
                stillRunning++;
            }
        }
        return stillRunning;
    }

    private boolean awaitOne(Future<?> future, long deadlineNanos) {
        while (true) {
            // Recomputed on each pass because an interrupt restarts the loop. The interrupt is
            // recorded but not restored here, so waiting goes on until the future is done or the
            // deadline passes.
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0) {
                // Past the deadline, completion is checked without waiting.
                return future.isDone();
            }
            try {
                future.get(remainingNanos, TimeUnit.NANOSECONDS);
                return true;
            } catch (InterruptedException x) {
                interrupted = true;
                CommonException.ignore(x);
            } catch (TimeoutException x) {
                CommonException.ignore(x);
                return future.isDone();
            } catch (Throwable t) {
                // A future that failed counts as done; only an out-of-memory error is kept
                recordOutOfMemory(t);
                return true;
            }
        }
    }

    /**
     * Tells whether waiting for the futures was interrupted, so the caller can restore the
     * interrupt status of its thread.
     */
    boolean wasInterrupted() {
        return interrupted;
    }

    Throwable outOfMemory() {
        return outOfMemory.get();
    }

    boolean hasOutOfMemory() {
        return Objects.nonNull(outOfMemory.get());
    }

}
