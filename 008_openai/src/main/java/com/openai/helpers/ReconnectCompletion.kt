/*
 * Runs once the connection has opened and settles the connect result, which is already done when
 * this is a reconnection. The failure comes from the given problem or, failing that, from the
 * connection's failed, closed or client-closed state, read under its lock.
 */
package com.openai.helpers

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

/** Finishes initial connection or reconnection once the connection has opened. */
private class ReconnectCompletion(
    private val result: CompletableFuture<RealtimeConnection>,
    private val connection: RealtimeConnection,
    private val problem: Throwable?,
    private val epoch: Long,
) : () -> Unit {
    override fun invoke() {
        // A done result means a reconnection, and it is skipped if the connection's generation has
        // moved past this epoch.
        if (result.isDone) {
            val current = synchronized(connection.lock) { connection.generation == epoch }
            if (!current) {
                return
            }
        }
        val failure: Throwable? =
            problem
                ?: synchronized(connection.lock) {
                    when {
                        connection.failure != null -> connection.failure
                        connection.closed ->
                            CancellationException("Realtime connection closed")
                        connection.clientOptions.isWebSocketClosed() ->
                            CancellationException("Client is closed")
                        else -> null
                    }
                }
        if (failure != null) {
            connection.fail(failure)
            result.completeExceptionally(failure)
        } else if (!result.isDone) {
            // If another completion won the race, complete returns false and the opened connection
            // is closed.
            if (!result.complete(connection)) {
                connection.close()
            }
        } else if (result.isCancelled) {
            connection.close()
        } else {
            try {
                connection.options.onReconnected?.accept(connection)
            } catch (failure: Exception) {
                connection.fail(failure, epoch)
            }
        }
    }
}
