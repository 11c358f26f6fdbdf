package com.openai.helpers

import com.openai.core.Params
import com.openai.core.http.Headers
import com.openai.core.http.QueryParams
import java.util.function.Consumer

/**
 * Connection options for [RealtimeConnection] convenience methods.
 *
 * @constructor A [RealtimeWebSocketOptions] represents public options for accessing the Realtime API through a
 *   WebSocket connection.
 * @param maxMessageBytes The maximum incoming event size. Defaults to unlimited.
 * @param maxQueuedBytes The maximum unread incoming event bytes retained in memory. Defaults to
 *   unlimited.
 * @param maxQueuedEvents The maximum unread incoming events retained in memory. Defaults to
 *   unlimited.
 * @param reconnect Whether to reconnect the same Realtime connection after a WebSocket failure.
 *   Disabled by default.
 * @param maxReconnectAttempts The maximum reconnection attempts. Defaults to five.
 * @param reconnectDelayMillis The reconnection delay base in milliseconds, up to 8_000.
 *   Defaults to 500.
 * @param maxPendingBytes The maximum pending command bytes.
 * @param headers Additional HTTP headers to send with the WebSocket request.
 * @param queryParams Additional URL query parameters to send with the WebSocket request.
 * @param onReconnected An optional callback invoked with the connection after a reconnection.
 *   Exceptions thrown by the callback fail the connection.
 */
class RealtimeWebSocketOptions
/**
 * Private, so instances come only from Builder or defaults().
 */
private constructor(
    @get:JvmName("maxMessageBytes") val maxMessageBytes: Int,
    @get:JvmName("maxQueuedBytes") val maxQueuedBytes: Long,
    @get:JvmName("maxQueuedEvents") val maxQueuedEvents: Int,
    @get:JvmName("reconnect") val reconnect: Boolean,
    @get:JvmName("maxReconnectAttempts") val maxReconnectAttempts: Int,
    @get:JvmName("reconnectDelayMillis") val reconnectDelayMillis: Long,
    @get:JvmName("maxPendingBytes") val maxPendingBytes: Long,
    internal val onReconnected: Consumer<RealtimeConnection>?,
    private val additionalHeaders: Headers,
    private val additionalQueryParams: QueryParams,
) : Params {
    /** Returns a mutable builder for constructing an instance of [RealtimeWebSocketOptions]. */
    class Builder internal constructor() {
        /**
         * The MAX_VALUE defaults stand for "unlimited", because the setters below reject zero.
         */
        private var maxMessageBytes = Int.MAX_VALUE
        private var maxQueuedBytes = Long.MAX_VALUE
        private var maxQueuedEvents = Int.MAX_VALUE
        private var reconnect = false
        private var maxReconnectAttempts = 5
        private var reconnectDelayMillis = 500L
        /**
         * Zero is both the default and the smallest value the setter accepts.
         */
        private var maxPendingBytes = 0L
        private var onReconnected: Consumer<RealtimeConnection>? = null
        private val additionalHeaders = Headers.builder()
        private val additionalQueryParams = QueryParams.builder()

        /** Sets the `model` query parameter. */
        fun model(value: String): Builder = apply { additionalQueryParams.replace("model", value) }

        /**
         * Sets the `call_id` query parameter.
         */
        fun callId(value: String): Builder =
            apply { additionalQueryParams.replace("call_id", value) }

        /** Sets the `intent` query parameter to `transcription`. */
        fun transcription(): Builder =
            apply { additionalQueryParams.replace("intent", "transcription") }

        /** Puts [value] for the header named [name]. */
        fun putHeader(name: String, value: String): Builder =
            apply { additionalHeaders.put(name, value) }

        /** Puts [value] for the query parameter named [name]. */
        fun putQueryParam(name: String, value: String): Builder =
            apply { additionalQueryParams.put(name, value) }

        /**
         * Must be positive; no value turns the limit off, and Int.MAX_VALUE stands for unlimited.
         */
        fun maxMessageBytes(value: Int) = apply {
            require(value > 0)
            maxMessageBytes = value
        }

        /**
         * Must be positive; Long.MAX_VALUE stands for unlimited.
         */
        fun maxQueuedBytes(value: Long) = apply {
            require(value > 0L)
            maxQueuedBytes = value
        }

        /**
         * Must be positive; Int.MAX_VALUE stands for unlimited.
         */
        fun maxQueuedEvents(value: Int) = apply {
            require(value > 0)
            maxQueuedEvents = value
        }

        fun reconnect(value: Boolean) = apply { reconnect = value }

        /**
         * Zero is accepted; negative values throw IllegalArgumentException.
         */
        fun maxReconnectAttempts(value: Int) = apply {
            require(value >= 0)
            maxReconnectAttempts = value
        }

        fun reconnectDelayMillis(value: Long) = apply {
            // The range is inclusive: 0 and 8_000 pass, while 8_001 or -1 throw
            // IllegalArgumentException.
            require(value in 0L..8_000L)
            reconnectDelayMillis = value
        }

        fun maxPendingBytes(value: Long) = apply {
            require(value >= 0L)
            maxPendingBytes = value
        }

        /**
         * Only one callback is kept; a later call replaces the earlier one.
         */
        fun onReconnected(value: Consumer<RealtimeConnection>) = apply {
            onReconnected = value
        }

        /**
         * Fields that were never set keep the defaults above, and each setter has already checked
         * its own value.
         */
        fun build(): RealtimeWebSocketOptions =
            RealtimeWebSocketOptions(
                maxMessageBytes,
                maxQueuedBytes,
                maxQueuedEvents,
                reconnect,
                maxReconnectAttempts,
                reconnectDelayMillis,
                maxPendingBytes,
                onReconnected,
                additionalHeaders.build(),
                additionalQueryParams.build(),
            )
    }

    override fun _headers(): Headers = additionalHeaders

    override fun _queryParams(): QueryParams = additionalQueryParams

    companion object {
        /** Returns a mutable builder for constructing an instance of [RealtimeWebSocketOptions]. */
        @JvmStatic fun builder() = Builder()

        /** Returns an instance using unlimited incoming event size and unread-event capacities. */
        @JvmStatic fun defaults(): RealtimeWebSocketOptions = builder().build()
    }
}
