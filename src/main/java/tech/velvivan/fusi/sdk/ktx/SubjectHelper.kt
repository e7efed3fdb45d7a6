/*
 * Bridges a callback-registration function to RxJava: the first observe call registers one
 * callback feeding a shared PublishSubject, so subscribers receive only values emitted after
 * subscribing.
 */
package tech.velvivan.fusi.sdk.ktx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class SubjectHelper<T>(private val originListener: ((T) -> Unit) -> Unit) {
    private var listening = false
    private val subject = PublishSubject.create<T>()

    fun observe(): Observable<T> {
        listener()
        return subject
    }

    // Registers with the source listener only once, on first observe
    private fun listener() {
        if (listening) {
            return
        }
        listening = true
        originListener {
            subject.onNext(it)
        }
    }
}
