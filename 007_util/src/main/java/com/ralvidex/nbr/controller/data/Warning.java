/*
 * A warning of a job: how often it was raised, the details of each time, and whether it is shown
 * while the job still runs (online). Raised from many threads at once, and serialized into the
 * status while they run.
 */
package com.ralvidex.nbr.controller.data;

import lombok.Getter;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class Warning implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private final AtomicInteger count = new AtomicInteger();
    @Getter
    private final Collection<ExtendedInfo> details = new ConcurrentLinkedQueue<>();
    @Getter
    @Setter
    private volatile boolean online;

    public void addDetail(ExtendedInfo detail) {
        details.add(detail);
    }

    public void addCount(int delta) {
        count.addAndGet(delta);
    }

    public int getCount() {
        return count.get();
    }
}
