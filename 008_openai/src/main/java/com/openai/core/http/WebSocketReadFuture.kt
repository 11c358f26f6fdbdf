/*
 * A future whose cancel checks a shared lock. Once claimed is set, cancel returns false. Otherwise
 * cancel records cancellationReserved under the lock, then cancels outside the lock.
 */
package com.openai.core.http

import java.util.concurrent.CompletableFuture

internal class WebSocketReadFuture<T>(private val lock: Any, val blocking: Boolean) :
    CompletableFuture<T>() {
    var claimed: Boolean = false
    var cancellationReserved: Boolean = false

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        synchronized(lock) {
            if (claimed) {
                return false
            }
            if (isDone()) {
                return isCancelled()
            }
            cancellationReserved = true
        }

        return super.cancel(mayInterruptIfRunning)
    }
}
