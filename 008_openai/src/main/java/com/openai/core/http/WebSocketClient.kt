package com.openai.core.http

import com.openai.core.ClientOptions
import com.openai.errors.OpenAIIoException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException

// Counts the UTF-8 encoded size of the text; an unpaired surrogate counts as one byte.
internal fun utf8Size(text: String): Long {
    var bytes = 0L
    var i = 0
    while (i < text.length) {
        val c = text[i++]
        bytes +=
            when {
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                c !in Character.MIN_SURROGATE..Character.MAX_SURROGATE -> 3
                // A valid surrogate pair is 4 bytes and consumes both chars, so "aé" counts 1 + 2
                // = 3 and one pair counts 4.
                Character.isHighSurrogate(c) &&
                    i < text.length &&
                    Character.isLowSurrogate(text[i]) -> {
                    i++
                    4
                }
                else -> 1
            }
    }
    return bytes
}

// On interrupt, tries to cancel the future; if it has already completed, its result is still
// returned. The thread's interrupt flag is restored before returning or throwing.
internal fun awaitWebSocketFuture(future: CompletableFuture<*>, api: String): Any? {
    var interrupted = false
    try {
        while (true) {
            try {
                return future.get()
            } catch (e: InterruptedException) {
                interrupted = true
                // cancel(false) returns false once the future has completed, so the loop calls
                // get() again to return that result.
                if (future.cancel(false)) {
                    throw OpenAIIoException("$api WebSocket operation interrupted", e)
                }
            } catch (e: ExecutionException) {
                // Unchecked causes are rethrown unchanged; only checked causes are wrapped in
                // OpenAIIoException.
                throw when (val cause = e.cause ?: e) {
                    is RuntimeException -> cause
                    is Error -> cause
                    else -> OpenAIIoException("$api WebSocket operation failed", cause)
                }
            }
        }
    } finally {
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }
}

// Hands the callback to streamHandlerExecutor() from a separate thread so that executor cannot
// block the caller; if the executor rejects it, the callback runs directly on that thread.
internal fun ClientOptions.dispatchWebSocketCallback(action: () -> Unit) {
    // runAsync with no executor uses the default async pool, so the caller never waits on
    // execute().
    CompletableFuture.runAsync {
            try {
                streamHandlerExecutor.execute(action)
            } catch (_: RejectedExecutionException) {
                action()
            }
        }
}
