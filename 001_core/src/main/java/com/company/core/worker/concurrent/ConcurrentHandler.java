/*
 * A unit of recovery work that a ConcurrentHandleProcessor runs from a shared queue.
 */
package com.company.core.worker.concurrent;

import com.company.product.exception.CommonException;

public interface ConcurrentHandler {

    void executeConcurrentProcess();

    /**
     * Whether the failure only skips this item instead of failing the job.
     */
    default boolean isIgnorableException(CommonException exception) {
        return false;
    }
}
