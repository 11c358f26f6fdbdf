/*
 * Runs when the client lifetime future completes. Only a cancelled lifetime fails the connection
 * and, if it is still pending, the connect result, passing the blocking flag on.
 */
package com.openai.helpers

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

/** Fails the connection and its pending connect result once the client lifetime is cancelled. */
private class ConnectAsyncLifetimeHandler(
    private val lifetime: CompletableFuture<Void>,
    private val connection: RealtimeConnection,
    private val result: CompletableFuture<RealtimeConnection>,
    private val blocking: Boolean,
) : (Void?, Throwable?) -> Unit {
    override fun invoke(unused: Void?, failure: Throwable?) {
        if (lifetime.isCancelled()) {
            val cancellation = CancellationException("Client is closed")
            connection.fail(cancellation)
            // A connect result that is already completed is left as it is.
            if (!result.isDone()) {
                connection.completeFailure(result, cancellation, blocking)
            }
        }
    }
}
