/*
 * Shares one main-thread scope app-wide, so launches through it run on the main dispatcher.
 */
package app.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object ScopeHolder : CoroutineScope {
    private val scope = MainScope()

    override val coroutineContext get() = scope.coroutineContext
}
