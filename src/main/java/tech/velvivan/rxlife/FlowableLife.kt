/*
 * Subscribes a Publisher with lambda callbacks only while the owner's lifecycle is at least
 * atLeastState. observe must run first: it fills the four lateinit callbacks, then registers with
 * the lifecycle so that each entry into the active range calls onActive.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.Lifecycle.State.STARTED
import androidx.lifecycle.LifecycleOwner
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.subscribers.LambdaSubscriber
import org.reactivestreams.Publisher
import org.reactivestreams.Subscription

class FlowableLife<T>(
    private val source: Publisher<T>,
    owner: LifecycleOwner,
    atLeastState: State = STARTED
) : RxLife(owner, atLeastState) {

    private lateinit var onNext: Consumer<in T>
    private lateinit var onError: Consumer<in Throwable>
    private lateinit var onComplete: Action
    private lateinit var onSubscribe: Consumer<in Subscription>

    override fun onActive() {
        // A new LambdaSubscriber is built on every activation, so a source that was active, went
        // inactive and becomes active again is subscribed again.
        LambdaSubscriber(
            onNext, onError,
            onComplete, onSubscribe
        ).apply {
            source.subscribe(this)
            this@FlowableLife.disposable = this
        }
    }

    fun observe(
        onNext: Consumer<in T>,
        onError: Consumer<in Throwable> = Functions.ON_ERROR_MISSING,
        onComplete: Action = Functions.EMPTY_ACTION,
        onSubscribe: Consumer<in Subscription> = Functions.emptyConsumer()
    ) {
        if (owner.lifecycle.currentState == State.DESTROYED) return
        this.onNext = onNext
        this.onError = onError
        this.onComplete = onComplete
        this.onSubscribe = onSubscribe
        owner.lifecycle.addObserver(this)
        // This covers the case where registration did not already activate, and the isActive check
        // makes a repeated activation call a no-op.
        activeStateChange(shouldBeActive())
    }
}
