/*
 * Registers a gate request as a pending process: it makes sure the criteria carry a request id,
 * wraps the criteria and the inherited value in a holder, and queues that holder.
 */
package com.company.core.util;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessHolder;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

public final class ProcessUtil {

    private ProcessUtil() {
    }

    public static <T, I> ProcessHolder<Pair<GateCriteria, I>, T> register(GateCriteria criteria, I inherited,
            BlockingQueue<ProcessHolder<Pair<GateCriteria, I>, T>> processes) {
        // Fills an empty id with a fresh UUID, changing the caller's criteria so the caller sees
        // the same id.
        if (StringUtils.isEmpty(criteria.getRequestId())) {
            criteria.setRequestId(StringUtils.uuid());
        }

        ProcessHolder<Pair<GateCriteria, I>, T> processHolder = new ProcessHolder<>(Pair.of(criteria, inherited));
        // When QueueUtils.offer reports failure, the holder is never returned and the call throws
        // instead.
        if (!QueueUtils.offer(processHolder, processes)) {
            throw CommonException.build("Failed waiting queue space available for process result");
        }

        return processHolder;
    }

}
