package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@UtilityClass
public final class QueueUtils {

    /**
     * How long offer waits for room before giving up.
     */
    private static final long OFFER_TIMEOUT_MILLIS = Constants.MILLIS_IN_HOUR;
    private static final long SHORT_POLL_MILLIS = 100L;
    private static final long LONG_POLL_MILLIS = Constants.MILLIS_IN_SECOND;

    /**
     * Adds the element, waiting for room; false when none came in time.
     */
    public static <T> boolean offer(T element, BlockingQueue<T> queue) {
        try {
            return queue.offer(element, OFFER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }

    /**
     * The head of the queue, waiting up to the timeout; null when it stayed empty.
     */
    public static <T> T poll(BlockingQueue<T> queue, long timeout, TimeUnit unit) {
        try {
            return queue.poll(timeout, unit);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }

    public static <T> T shortPoll(BlockingQueue<T> queue) {
        return poll(queue, SHORT_POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public static <T> T longPoll(BlockingQueue<T> queue) {
        return poll(queue, LONG_POLL_MILLIS, TimeUnit.MILLISECONDS);
    }
}
