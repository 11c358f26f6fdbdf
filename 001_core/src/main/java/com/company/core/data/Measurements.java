/*
 * Accumulates the time spent in one kind of interaction within a session: the number of calls,
 * their total time, the largest pack of objects one call handled and the threads that made them.
 * Effectivity is the average pack size as a percentage of the largest one.
 */
package com.company.core.data;

import com.company.product.util.DatetimeUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Measurements {
    private final AtomicLong callCount = new AtomicLong();
    private final AtomicLong interactionTime = new AtomicLong();
    private final AtomicLong objectCount = new AtomicLong();
    private final AtomicInteger maxPackSize = new AtomicInteger();
    private final Set<String> threadNames = ConcurrentHashMap.newKeySet();

    /**
     * Records one call that started at start (DatetimeUtils.nowMillis) and handled one object.
     */
    public void calcInteractionTime(long start) {
        calcInteractionTime(start, 1);
    }

    /**
     * Records one call that started at start and handled packSize objects.
     */
    public void calcInteractionTime(long start, int packSize) {
        add(DatetimeUtils.nowMillis() - start, packSize);
    }

    public void addInteractionTime(long millis) {
        add(millis, 1);
    }

    private void add(long millis, int packSize) {
        callCount.incrementAndGet();
        interactionTime.addAndGet(millis);
        objectCount.addAndGet(packSize);
        maxPackSize.accumulateAndGet(packSize, Math::max);
        threadNames.add(Thread.currentThread().getName());
    }

    public long getCallCount() {
        return callCount.get();
    }

    public long getInteractionTime() {
        return interactionTime.get();
    }

    public int getMaxPackSize() {
        return maxPackSize.get();
    }

    /**
     * E.g. 3 calls handling 10, 10 and 4 objects give 8 / 10 = 80.0.
     */
    public double getEffectivity() {
        long calls = callCount.get();
        int max = maxPackSize.get();
        if (calls == 0 || max == 0) {
            return 0.0;
        }
        return (double) objectCount.get() / calls / max * 100.0;
    }

    public Set<String> getThreadNames() {
        return threadNames;
    }
}
