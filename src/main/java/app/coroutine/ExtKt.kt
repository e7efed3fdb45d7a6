/*
 * Bridges channels and concurrency for coroutine callers: one helper feeds a broadcast channel's
 * events to a callback on a given scope, and the other runs suspending tasks together.
 */
package app.coroutine

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BroadcastChannel
import timber.log.Timber

fun <T> BroadcastChannel<T>.consumeEachAsync(
    scope: CoroutineScope,
    start: (() -> T)? = null,
    action: (T) -> Unit
) {
    scope.launch {
        if (start != null) action(start.invoke())

        try {
            val channel = openSubscription()
            try {
                for (event in channel) {
                    action(event)
                }
            } finally {
                // Frees the subscription however the loop ends.
                channel.cancel()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}

/**
 * Runs suspending tasks in parallel and waiting while all this complete
 */
suspend fun zip(vararg task: suspend () -> Any?): Unit = coroutineScope {
    // One failure cancels the other tasks and is rethrown.
    task.map { async { it(); } }
        .forEach { it.await(); }
}
