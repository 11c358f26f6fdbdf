/*
 * A gate that keeps data between calls; the handler that registered it clears it when the job
 * ends.
 */
package com.company.core.gate;

public interface CacheableGate {
    void clearDataCache();
}
