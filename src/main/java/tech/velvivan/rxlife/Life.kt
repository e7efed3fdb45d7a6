/*
 * Turns lifecycle events into onActive and onInactive calls, where active means the current state
 * is at least atLeastState. Destruction forces onInactive and unregisters.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle.Event.ON_ANY
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.Lifecycle.State.STARTED
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

abstract class Life(
    protected val owner: LifecycleOwner,
    private val atLeastState: State = STARTED
) : LifecycleObserver {
    private var isActive = false

    /**
     * Only a real transition fires a hook. With STARTED, going from RESUMED to STARTED stays
     * active and calls nothing, while going from STARTED to CREATED calls onInactive once.
     */
    protected fun activeStateChange(newActive: Boolean) {
        if (newActive != isActive) {
            isActive = newActive
            if (newActive) onActive() else onInactive()
        }
    }

    protected fun shouldBeActive(): Boolean {
        return owner.lifecycle.currentState.isAtLeast(atLeastState)
    }

    @OnLifecycleEvent(ON_ANY)
    fun onEvent() {
        // Destruction calls onInactive whether or not the object was active, bypassing the
        // isActive check.
        if (owner.lifecycle.currentState == State.DESTROYED) {
            onInactive()
            owner.lifecycle.removeObserver(this)
            return
        }
        activeStateChange(shouldBeActive())
    }

    abstract fun onInactive()

    abstract fun onActive()
}
