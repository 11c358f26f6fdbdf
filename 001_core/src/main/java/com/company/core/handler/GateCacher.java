/*
 * Collects the cacheable gates a backup used, so their caches can be cleared when it ends.
 */
package com.company.core.handler;

import com.company.core.gate.CacheableGate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GateCacher {
    private final Set<CacheableGate> gates = ConcurrentHashMap.newKeySet();

    public void addToCacheableGateSet(CacheableGate gate) {
        gates.add(gate);
    }

    public void clearGateCache() {
        gates.forEach(CacheableGate::clearDataCache);
        gates.clear();
    }
}
