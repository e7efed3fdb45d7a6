/*
 * Extends the observable collection with index-based mutations and a second subject typed as a
 * list. Each publish emits on both subjects, so getChanges and getChangesCopy observers see the
 * same events. Sub-lists are themselves observable and forward their changes to the parent.
 */
package app.observable

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * [MutableList] that allows to observe changes.
 */
class ObservableList<T>(list: MutableList<T>) : ObservableCollection<T>(list), MutableList<T> {
    private val source: MutableList<T> = list

    /**
     * Observes inner changes
     */
    private val listChanges: BehaviorSubject<MutableList<T>> = BehaviorSubject.create<MutableList<T>>().apply { onNext(this@ObservableList) }

    override fun publishChange() {
        super.publishChange()
        listChanges.onNext(this)
    }

    override fun getChangesCopy(): Observable<MutableList<T>> {
        return listChanges
    }

    override fun add(index: Int, element: T) {
        // List add returns no change flag, so it always publishes.
        runAndNotify { source.add(index, element) }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        return runAndNotifyIfChanged { source.addAll(index, elements) }
    }

    override fun get(index: Int): T = source[index]

    override fun indexOf(element: T): Int = source.indexOf(element)

    override fun lastIndexOf(element: T): Int = source.lastIndexOf(element)

    override fun listIterator(): MutableListIterator<T> = source.listIterator()

    override fun listIterator(index: Int): MutableListIterator<T> = source.listIterator(index)

    override fun removeAt(index: Int): T {
        return runAndNotify { source.removeAt(index) }
    }

    override fun set(index: Int, element: T): T {
        // Publishes even when the stored element equals the old one.
        return runAndNotify { source.set(index, element) }
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> {
        return ObservableList<T>(source.subList(fromIndex, toIndex)).apply {
            // skip(1) drops the child's seeded emission. For example, removing b from subList(1,
            // 3) of [a, b, c] makes the parent publish itself as [a, c].
            getChangesCopy().skip(1).subscribe { this@ObservableList.notifyListChanged(it) }
        }
    }

    private fun notifyListChanged(@Suppress("UNUSED_PARAMETER") list: MutableList<T>) {
        publishChange()
    }
}
