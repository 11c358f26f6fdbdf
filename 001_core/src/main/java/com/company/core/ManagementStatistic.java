/*
 * Process-wide registry of Statistic entries, one per group and name, shared by every session.
 */
package com.company.core;

import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ManagementStatistic {

    private static final ConcurrentMap<String, Statistic> STATISTICS = new ConcurrentHashMap<>();

    private ManagementStatistic() {
    }

    /**
     * Returns the statistic registered under the group and name, creating it on first use.
     */
    public static Statistic createStatistic(String name, StatisticGroup group) {
        return STATISTICS.computeIfAbsent(group + ":" + name, k -> new Statistic(name, group));
    }

    public static void updateStatistic(Statistic statistic, long elapsed, Object params) {
        statistic.update(elapsed, params);
    }
}
