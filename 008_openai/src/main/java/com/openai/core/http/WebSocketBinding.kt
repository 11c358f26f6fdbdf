/*
 * Groups the path segments, security options, event class and validator that a connection is
 * opened with.
 */
package com.openai.core.http

import com.openai.core.SecurityOptions

internal class WebSocketBinding<C, S>(
    val pathSegments: List<String>,
    val security: SecurityOptions,
    val eventType: Class<S>,
    val validate: (S) -> Unit,
)
