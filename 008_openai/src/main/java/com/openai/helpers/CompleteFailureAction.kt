package com.openai.helpers

import java.util.concurrent.CompletableFuture

/**
 * Completes the connect result with the given error.
 */
private class CompleteFailureAction(
    private val result: CompletableFuture<RealtimeConnection>,
    private val error: Throwable,
) : () -> Unit {
    override fun invoke() {
        // An already finished result stays unchanged; completeExceptionally then returns false.
        result.completeExceptionally(error)
    }
}
