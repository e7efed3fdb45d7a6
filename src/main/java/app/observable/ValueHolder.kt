package app.observable

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class ValueHolder<T> {

    /**
     * Subjects are excluded from serialization and created lazily on first request.
     */
    @Transient
    private var subject: Subject<T>? = null

    @Transient
    private var valueSubject: Subject<T>? = null

    private var value: T? = null

    constructor()

    constructor(value: T) {
        update(value)
    }

    private fun update(value: T?) {
        // Null is stored but never emitted. A non-null value is emitted even when it equals the
        // current one.
        if (this.value != value) {
            this.value = value
        }
        value?.let {
            subject?.onNext(it)
            valueSubject?.onNext(it)
        }
    }

    fun requireValue(): T = value!!

    fun getValue(): T? = value

    fun getSubject(): Observable<T> {
        if (subject == null) {
            subject = PublishSubject.create()
        }
        return subject!!
    }

    fun getValueSubject(): Observable<T> {
        if (valueSubject == null) {
            valueSubject = BehaviorSubject.create()
            // A new BehaviorSubject is seeded with the current non-null value so its first
            // subscriber gets it.
            getValue()?.let { value -> valueSubject?.onNext(value) }
        }
        return valueSubject!!
    }

    fun setValue(value: T) { update(value) }
}
