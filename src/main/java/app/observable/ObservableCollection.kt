/*
 * Wraps a mutable collection so that mutations through the wrapper push the wrapper itself to a
 * behavior subject. Most mutators go through runAndNotifyIfChanged, which publishes only when the
 * underlying call reports a change. runAndNotify publishes unconditionally and is meant for
 * subclasses. Reads delegate straight to the source, and subscribers receive the live instance,
 * not a snapshot.
 */
package app.observable

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * [MutableCollection] that allows to observe changes.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class ObservableCollection<T>(list: MutableCollection<T>) : MutableCollection<T> {
    protected var dirty = false

    private val source: MutableCollection<T> = list

    /**
     * Seeded with this collection, so a new subscriber receives the current contents at once.
     */
    private val changes: BehaviorSubject<MutableCollection<T>> = BehaviorSubject.create<MutableCollection<T>>().apply { onNext(this@ObservableCollection) }

    override fun add(element: T): Boolean = runAndNotifyIfChanged { source.add(element) }

    override fun addAll(elements: Collection<T>): Boolean = runAndNotifyIfChanged { source.addAll(elements) }

    /**
     * Subclasses that override this must call super to keep this subject emitting.
     */
    protected open fun publishChange() {
        dirty = false
        changes.onNext(this)
    }

    override fun clear() {
        runAndNotifyIfChanged {
            // Clearing an empty collection publishes nothing.
            if (source.isEmpty()) false
            else {
                source.clear()
                true
            }
        }
    }

    open fun getChanges(): Observable<out MutableCollection<T>> {
        return changes
    }

    open fun getChangesCopy(): Observable<out MutableCollection<T>> {
        return changes
    }

    /**
     * Always publishes, whatever the result (Unit, a removed element, a Boolean).
     */
    protected fun <R> runAndNotify(
        action: () -> R
    ): R {
        val result = action()
        // Publishes after the action, so observers see the mutated state.
        publishChange()
        return result
    }

    protected fun runAndNotifyIfChanged(action: () -> Boolean): Boolean {
        val changed = action()
        if (changed) { publishChange() }
        return changed
    }

    override fun remove(element: T): Boolean = runAndNotifyIfChanged { source.remove(element) }

    override fun removeAll(elements: Collection<T>): Boolean = runAndNotifyIfChanged { source.removeAll(elements) }

    override fun retainAll(elements: Collection<T>): Boolean = runAndNotifyIfChanged { source.retainAll(elements) }

    override val size: Int
        get() = source.size

    override fun contains(element: T): Boolean = source.contains(element)

    override fun containsAll(elements: Collection<T>): Boolean = source.containsAll(elements)

    override fun isEmpty(): Boolean = source.isEmpty()

    /**
     * Removals through this iterator reach the source but publish nothing.
     */
    override fun iterator(): MutableIterator<T> = source.iterator()
}
