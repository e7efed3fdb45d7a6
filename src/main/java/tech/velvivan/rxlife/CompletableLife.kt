/*
 * Runs a CompletableSource only while the owner's lifecycle is at least atLeastState. observe
 * stores the callbacks and registers with the lifecycle. Each move into that range calls onActive,
 * which subscribes a new callback observer and keeps it as disposable.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.Lifecycle.State.STARTED
import androidx.lifecycle.LifecycleOwner
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.observers.CallbackCompletableObserver

/**
 * 必须在主线程执行
 */
class CompletableLife(
    private val completableSource: CompletableSource,
    owner: LifecycleOwner,
    atLeastState: State = STARTED
) : RxLife(owner, atLeastState) {
    private lateinit var onError: Consumer<in Throwable>
    private lateinit var onComplete: Action

    override fun onActive() {
        CallbackCompletableObserver(onError, onComplete).apply {
            completableSource.subscribe(this)
            this@CompletableLife.disposable = this
        }
    }

    /**
     * Throwable 缺失消费者，代表当 onError 时，如果没有设置 onError 会导致崩溃
     * Action 默认为空操作
     */
    fun observe(
        onError: Consumer<in Throwable> = Functions.ON_ERROR_MISSING,
        onComplete: Action = Functions.EMPTY_ACTION
    ) {
        // A destroyed owner never subscribes, and no callback fires.
        if (owner.lifecycle.currentState == State.DESTROYED) {
            return
        }
        this.onError = onError
        this.onComplete = onComplete
        // Adding the observer can already call onActive while the lifecycle replays events up to
        // its current state, so the callbacks must be set before this line.
        owner.lifecycle.addObserver(this)
        activeStateChange(shouldBeActive())
    }
}
