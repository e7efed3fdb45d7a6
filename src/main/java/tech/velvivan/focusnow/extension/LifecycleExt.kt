/*
 * Extension functions that attach lifecycle observers to a LifecycleOwner so a callback runs on a
 * chosen lifecycle event. Each registration returns without adding anything when the owner is
 * already DESTROYED. Each observer removes itself on ON_DESTROY, or for onEvent once the state it
 * sees is DESTROYED, so callers need no cleanup. bind builds on onDestroy to dispose an Rx
 * Disposable when its owner is destroyed.
 */
package tech.velvivan.focusnow.extension

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.disposables.Disposable

fun LifecycleOwner.onDestroy(onDestroy: () -> Unit) {
    // Nothing is registered on a destroyed owner, since no later event would reach the observer.
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onEvent() {
            onDestroy.invoke()
            // Removing itself after the callback makes this a one-shot hook.
            lifecycle.removeObserver(this)
        }
    })
}

fun LifecycleOwner.onPause(onPause: () -> Unit) {
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onEvent() {
            onPause.invoke()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroyEvent() {
            // Only destruction ends these registrations, so onPause, onResume, onLifecycleStart
            // and onLifecycleStop fire on every matching event until then.
            lifecycle.removeObserver(this)
        }
    })
}

fun LifecycleOwner.onResume(onResume: () -> Unit) {
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onEvent() {
            onResume.invoke()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroyEvent() {
            lifecycle.removeObserver(this)
        }
    })
}

infix fun Disposable.bind(owner: LifecycleOwner) = owner.onDestroy {
    // Skips the call when the disposable was already disposed elsewhere before the owner was
    // destroyed.
    if (isDisposed.not())
        this.dispose()
}

fun LifecycleOwner.onEvent(action: (Lifecycle.State) -> Unit) {
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        fun onEvent() {
            // ON_ANY fires for every event, and the callback gets the state the lifecycle has
            // reached, e.g. RESUMED after ON_RESUME.
            action(lifecycle.currentState)
            // Removal waits until DESTROYED because no further events follow it.
            if (lifecycle.currentState == Lifecycle.State.DESTROYED)
                lifecycle.removeObserver(this)
        }
    })
}

fun LifecycleOwner.onLifecycleStart(onStart: () -> Unit) {
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onEvent() {
            onStart.invoke()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroyEvent() {
            lifecycle.removeObserver(this)
        }
    })
}

fun LifecycleOwner.onLifecycleStop(onStop: () -> Unit) {
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onEvent() {
            onStop.invoke()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroyEvent() {
            lifecycle.removeObserver(this)
        }
    })
}
