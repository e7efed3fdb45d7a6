/*
 * Base RxJava Flowable subscriber that asks for unbounded demand and passes every error through
 * ExceptionHandler. Subclasses implement onNext, onComplete and onFailure, and receive an already
 * classified ResponseThrowable.
 */
package app.network

import app.network.error.ExceptionHandler
import app.network.error.ExceptionHandler.ErrorCode
import app.network.error.ExceptionHandler.ResponseThrowable
import io.reactivex.FlowableSubscriber
import org.reactivestreams.Subscription

abstract class BaseSubscriber<T> : FlowableSubscriber<T> {

    var subscription: Subscription? = null

    override fun onSubscribe(s: Subscription) {
        // Long.MAX_VALUE turns off backpressure. Without any request call the Flowable would emit
        // nothing.
        s.request(Long.MAX_VALUE)
        subscription = s
    }

    override fun onError(e: Throwable?) {
        if (e is Exception) {
            onFailure(ExceptionHandler.toResponseThrowable(e))
        } else {
            onFailure(ExceptionHandler.ResponseThrowable(e!!, ErrorCode.UNKNOWN_ERROR))
        }
    }

    abstract fun onFailure(responseThrowable: ResponseThrowable)

}
