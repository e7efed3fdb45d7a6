/*
 * Subscribes a MaybeSource only while the owner's lifecycle is at least atLeastState, delivering
 * to onSuccess, onError or onComplete. observe stores the callbacks, returns at once on a
 * destroyed owner and registers with the lifecycle. onActive then subscribes a new
 * MaybeCallbackObserver on each activation and keeps it as disposable.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.Lifecycle.State.STARTED
import androidx.lifecycle.LifecycleOwner
import io.reactivex.MaybeSource
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.operators.maybe.MaybeCallbackObserver

class MaybeLife<T>(
    private val maybeSource: MaybeSource<T>,
    owner: LifecycleOwner,
    atLeastState: State = STARTED
) : RxLife(owner, atLeastState) {

    private lateinit var onSuccess: Consumer<in T>
    private lateinit var onError: Consumer<in Throwable>
    private lateinit var onComplete: Action

    override fun onActive() {
        MaybeCallbackObserver(onSuccess, onError, onComplete).apply {
            maybeSource.subscribe(this)
            this@MaybeLife.disposable = this
        }
    }

    fun observe(
        onSuccess: Consumer<in T>,
        onError: Consumer<in Throwable> = Functions.ON_ERROR_MISSING,
        onComplete: Action = Functions.EMPTY_ACTION
    ) {
        if (owner.lifecycle.currentState == State.DESTROYED) {
            return
        }
        this.onSuccess = onSuccess
        this.onError = onError
        this.onComplete = onComplete
        // Registering can trigger onActive right away as the lifecycle catches up, so the
        // callbacks above must already be assigned.
        owner.lifecycle.addObserver(this)
        activeStateChange(shouldBeActive())
    }
}
