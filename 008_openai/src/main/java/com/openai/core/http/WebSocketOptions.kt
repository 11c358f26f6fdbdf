/*
 * Holds the size and count limits and the extra headers and query params for a WebSocket
 * connection. Instances are built only through Builder. Each limit defaults to its type's
 * MAX_VALUE unless set, and a setter given zero or a negative value throws
 * IllegalArgumentException. As Params, the headers and query params are exposed through _headers
 * and _queryParams.
 */
package com.openai.core.http

import com.openai.core.Params

class WebSocketOptions
private constructor(
    @get:JvmName("maxMessageBytes") val maxMessageBytes: Int,
    @get:JvmName("maxQueuedBytes") val maxQueuedBytes: Long,
    @get:JvmName("maxQueuedEvents") val maxQueuedEvents: Int,
    private val headers: Headers,
    private val queryParams: QueryParams,
) : Params {

    override fun _headers(): Headers = headers

    override fun _queryParams(): QueryParams = queryParams

    class Builder
    // The constructor is internal, so callers outside the module start from builder().
    internal constructor() {

        private var maxMessageBytes: Int = Int.MAX_VALUE
        private var maxQueuedBytes: Long = Long.MAX_VALUE
        private var maxQueuedEvents: Int = Int.MAX_VALUE
        private val headers: Headers.Builder = Headers.builder()
        private val queryParams: QueryParams.Builder = QueryParams.builder()

        fun putHeader(name: String, value: String) = apply { headers.put(name, value) }

        fun putQueryParam(name: String, value: String) = apply { queryParams.put(name, value) }

        fun maxMessageBytes(value: Int): Builder = apply {
            require(value > 0)
            maxMessageBytes = value
        }

        fun maxQueuedBytes(value: Long): Builder = apply {
            require(value > 0)
            maxQueuedBytes = value
        }

        fun maxQueuedEvents(value: Int): Builder = apply {
            require(value > 0)
            maxQueuedEvents = value
        }

        fun build(): WebSocketOptions =
            WebSocketOptions(
                maxMessageBytes,
                maxQueuedBytes,
                maxQueuedEvents,
                headers.build(),
                queryParams.build(),
            )
    }

    companion object {

        @JvmStatic fun builder(): Builder = Builder()

        /**
         * Returns no extra headers or query params, with every limit left at its maximum.
         */
        @JvmStatic fun defaults(): WebSocketOptions = builder().build()
    }
}
