package app.focus.util

import kotlin.coroutines.cancellation.CancellationException

/** True when the error only says that a coroutine was cancelled. */
fun isCancellation(e: Throwable): Boolean = e is CancellationException
