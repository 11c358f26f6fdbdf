package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.util.concurrent.atomic.AtomicInteger;

@UtilityClass
public final class ExecuteUtils {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Runs the task on a new daemon thread named after ThreadUtils.SIMPLE_THREAD_PREFIX.
     */
    public static Thread async(Runnable runnable) {
        Thread thread = new Thread(runnable, ThreadUtils.SIMPLE_THREAD_PREFIX + "-" + COUNTER.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
