package com.openai.helpers

import com.openai.core.http.WebSocketReadFuture
import com.openai.models.realtime.RealtimeServerEvent

/** Completes a pending read with an accepted event. */
private class AcceptEventCompletion(
    private val target: WebSocketReadFuture<RealtimeServerEvent>,
    private val event: RealtimeServerEvent,
) : () -> Unit {
    /**
     * The read stays pending until this runs, then receives exactly this event.
     */
    override fun invoke() {
        target.complete(event)
    }
}
