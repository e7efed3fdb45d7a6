/*
 * Ties an Observable subscription to a lifecycle owner. observe stores the four callbacks and
 * registers with the owner's lifecycle. onActive later builds a LambdaObserver from those
 * callbacks, subscribes it to the source, and keeps it as the disposable. The callbacks must be
 * set before onActive runs, because reading an unset lateinit field throws.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.observers.LambdaObserver

class ObservableLife<T>(

        @JvmField
        val observableSource: ObservableSource<T>,

        owner: LifecycleOwner,
        atLeastState: Lifecycle.State = Lifecycle.State.STARTED

) : RxLife(owner, atLeastState) {

    private lateinit var onNext: Consumer<in T>
    private lateinit var onError: Consumer<in Throwable>
    private lateinit var onComplete: Action
    private lateinit var onSubscribe: Consumer<in Disposable>

    override fun onActive() {

        // A new observer is built on each activation, so the source is subscribed again and the
        // earlier disposable reference is replaced.
        val observer = LambdaObserver<T>(onNext, onError, onComplete, onSubscribe)
        observableSource.subscribe(observer)
        disposable = observer
    }

    fun observe(
            onNext: Consumer<in T>,
            onError: Consumer<in Throwable> = Functions.ON_ERROR_MISSING,
            onComplete: Action = Functions.EMPTY_ACTION,
            onSubscribe: Consumer<in Disposable> = Functions.emptyConsumer()
    ) {

        val lifecycle = owner.lifecycle

        // ignore if the lifecycle is destroyed.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return

        this.onNext = onNext
        this.onError = onError
        this.onComplete = onComplete
        this.onSubscribe = onSubscribe

        lifecycle.addObserver(this)
        activeStateChange(shouldBeActive())
    }
}
