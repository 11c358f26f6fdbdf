package com.openai.models.live.forks

import com.openai.core.SecurityOptions
import com.openai.core.http.WebSocketBinding

/** WebSocket binding descriptor for the fork endpoint of a live session. */
internal object ForkWebSocketBinding {

    /** Creates the binding for the session with the given [sessionId]. */
    fun create(
        sessionId: String
    ): WebSocketBinding<ForkClientEvent, ForkServerEvent> =
        WebSocketBinding(
            pathSegments = listOf("live", "sessions", sessionId, "fork"),
            security = SecurityOptions.builder().bearerAuth(true).build(),
            eventType = ForkServerEvent::class.java,
            validate = { it.validate() },
        )
}
