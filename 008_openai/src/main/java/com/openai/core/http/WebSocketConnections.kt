/*
 * Opens WebSocket connections for a binding and builds their GET handshake request. connect and
 * connectAsync both go through open and differ only in the blocking flag. open gives
 * WebSocketConnection a lambda that builds the request. The lambda rejects legacy Azure routing,
 * calls request, then folds the encoded path segments into the base URL. request copies the base
 * URL's own query into query params and then calls prepare with the options and the binding's
 * security.
 */
package com.openai.core.http

import com.openai.azure.AzureUrlCategory
import com.openai.core.ClientOptions
import com.openai.core.Params
import com.openai.core.prepare
import com.openai.core.RequestOptions
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture

internal object WebSocketConnections {
    /**
     * Blocks the caller until the connection opens. Interrupts and failures are handled as in
     * awaitWebSocketFuture, and the untyped result is cast back.
     */
    fun <C : Any, S : Any> connect(
        binding: WebSocketBinding<C, S>,
        clientOptions: ClientOptions,
        options: WebSocketOptions,
        requestOptions: RequestOptions,
    ): WebSocketConnection<C, S> =
        awaitWebSocketFuture(open(binding, clientOptions, options, requestOptions, blocking = true), "WebSocket")
            as WebSocketConnection<C, S>

    fun <C : Any, S : Any> connectAsync(
        binding: WebSocketBinding<C, S>,
        clientOptions: ClientOptions,
        options: WebSocketOptions,
        requestOptions: RequestOptions,
    ): CompletableFuture<WebSocketConnection<C, S>> =
        open(binding, clientOptions, options, requestOptions, blocking = false)

    private fun <C : Any, S : Any> open(
        binding: WebSocketBinding<C, S>,
        clientOptions: ClientOptions,
        options: WebSocketOptions,
        requestOptions: RequestOptions,
        blocking: Boolean,
    ): CompletableFuture<WebSocketConnection<C, S>> =
        WebSocketConnection<C, S>(
                clientOptions,
                requestOptions,
                {
                    val asciiBaseUrl = URI(clientOptions.baseUrl()).toASCIIString()
                    val requestBaseUrl = asciiBaseUrl.substringBefore('#').substringBefore('?')
                    require(
                        AzureUrlCategory.categorizeBaseUrl(
                            requestBaseUrl,
                            clientOptions.azureUrlPathMode,
                        ) != AzureUrlCategory.AZURE_LEGACY
                    ) {
                        "WebSockets require unified Azure routing"
                    }
                    val request = request(binding, clientOptions, options)
                    val baseUrl = request.baseUrl
                    val separator = if (baseUrl.endsWith("/")) "" else "/"
                    request
                        .toBuilder()
                        .baseUrl(
                            baseUrl +
                                separator +
                                binding.pathSegments.joinToString("/") {
                                    // URLEncoder does form encoding, which turns a space into "+",
                                    // so "a b" is rewritten to "a%20b" for a path. A "/" inside a
                                    // segment is encoded as %2F.
                                    URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                                }
                        )
                        .pathSegments(emptyList())
                        .build()
                },
                binding.eventType,
                binding.validate,
                options.maxMessageBytes,
                options.maxQueuedBytes,
                options.maxQueuedEvents,
                "WebSocket",
            )
            .open(blocking) { it }

    fun request(
        binding: WebSocketBinding<*, *>,
        clientOptions: ClientOptions,
        options: Params,
    ): HttpRequest {
        val baseUrl = URI(clientOptions.baseUrl())
        val asciiBaseUrl = baseUrl.toASCIIString()
        val requestBaseUrl = asciiBaseUrl.substringBefore('#').substringBefore('?')

        val builder =
            HttpRequest.builder()
                .method(HttpMethod.GET)
                .baseUrl(requestBaseUrl)
                .pathSegments(binding.pathSegments)
        // rawQuery stays percent-encoded, so splitting on '&' and '=' happens before decoding.
        // "a=1&b&&c=x%26y" gives a=1, b="" and c="x&y", and empty pairs are skipped.
        baseUrl.rawQuery?.let { query ->
            query.split('&').filter { it.isNotEmpty() }.forEach { pair ->
                val name = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                builder.putQueryParam(name, value)
            }
        }
        // prepare receives the options, which act as Params, along with the binding's security.
        return builder.build().prepare(clientOptions, options, binding.security)
    }
}
