/*
 * Runs a Single under a lifecycle owner. observe saves the success and error callbacks and
 * registers with the lifecycle. onActive subscribes a ConsumerSingleObserver built from those
 * callbacks and keeps it as the disposable.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.SingleSource
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.observers.ConsumerSingleObserver

class SingleLife<T>(

        @JvmField
        val singleSource: SingleSource<T>,

        owner: LifecycleOwner,
        atLeastState: Lifecycle.State = Lifecycle.State.STARTED

) : RxLife(owner, atLeastState) {

    private lateinit var onSuccess: Consumer<in T>
    private lateinit var onError: Consumer<in Throwable>

    override fun onActive() {

        // A new observer is built on each activation, so the single source is subscribed again
        // every time.
        val consumerSingleObserver = ConsumerSingleObserver<T>(onSuccess, onError)
        singleSource.subscribe(consumerSingleObserver)
        disposable = consumerSingleObserver
    }

    fun observe(
            onSuccess: Consumer<in T>,
            onError: Consumer<in Throwable> = Functions.ON_ERROR_MISSING
    ) {

        val lifecycle = owner.lifecycle

        // ignore if the lifecycle is Lifecycle.State.DESTROYED
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }

        // The callbacks are stored before addObserver, because registering can deliver lifecycle
        // events at once, and those events may lead to onActive reading these fields.
        this.onSuccess = onSuccess
        this.onError = onError

        lifecycle.addObserver(this)
        activeStateChange(shouldBeActive())
    }
}
