/*
 * A process-wide statistic of one named operation: call count, total and longest time, and the
 * parameters of the last call.
 */
package com.company.core.data;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Statistic {
    private final String name;
    private final StatisticGroup group;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalTime = new AtomicLong();
    private final AtomicLong maxTime = new AtomicLong();
    private volatile Object lastParams;

    public void update(long elapsed, Object params) {
        count.incrementAndGet();
        totalTime.addAndGet(elapsed);
        maxTime.accumulateAndGet(elapsed, Math::max);
        lastParams = params;
    }

    @Override
    public String toString() {
        return String.format("%s:%s count=%s total=%s max=%s last=%s", group, name, count, totalTime, maxTime, lastParams);
    }
}
