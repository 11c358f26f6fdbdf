package com.openai.helpers

import com.openai.core.http.WebSocketReadFuture
import com.openai.models.realtime.RealtimeServerEvent

/** Fails a pending read with the given error. */
private class ReadFailureAction(
    private val read: WebSocketReadFuture<RealtimeServerEvent>,
    private val error: Throwable,
) : () -> Unit {
    override fun invoke() {
        // The read stays pending until this runs, then fails with this error.
        read.completeExceptionally(error)
    }
}
