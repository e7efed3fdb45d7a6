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

    private var current: T? = null

    /** Property form of getValue/setValue, for callers that read and assign `value`. */
    var value: T?
        @JvmName("valueProperty") get() = current
        @JvmName("valuePropertySet") set(v) { update(v) }

    constructor()

    constructor(value: T) {
        update(value)
    }

    private fun update(value: T?) {
        // Null is stored but never emitted. A non-null value is emitted even when it equals the
        // current one.
        if (this.current != value) {
            this.current = value
        }
        value?.let {
            subject?.onNext(it)
            valueSubject?.onNext(it)
        }
    }

    fun requireValue(): T = current!!

    fun getValue(): T? = current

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

    /** Short forms of setValue and requireValue, as the game view models call them. */
    fun set(value: T) = update(value)

    fun get(): T = requireValue()

    /** The current value and every later one, as getValueSubject gives them. */
    fun observable(): Observable<T> = getValueSubject()
}
