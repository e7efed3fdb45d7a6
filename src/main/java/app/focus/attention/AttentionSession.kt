/*
 * Base view model for a timed attention round: a lazily built timer, by default a RestTimer of
 * roundDuration, feeds an AttentionCollector. bindSession hands that collector, and an EegReporter
 * keyed by tag, to the binding helpers. When the timer is a RestTimer, its remaining time drives
 * timeText and its completion releases the session.
 */
package app.focus.attention

import app.android.ui.addTo
import app.common2.formatDuration
import app.observable.ValueHolder
import app.util.TimeRange
import io.reactivex.disposables.CompositeDisposable

abstract class AttentionSession: TaskStateViewModel() {
    val disposables = CompositeDisposable()

    abstract val roundDuration: Long

    abstract val tag: String

    open val timer: TimeRange by lazy { RestTimer(roundDuration) }

    val attentionCollector: AttentionCollector by lazy { AttentionCollector(timer) }

    private val recorder: EegReporter by lazy { EegReporter(tag) }

    val timeText: ValueHolder<String> by lazy { ValueHolder<String>() }

    open fun bindSession() {
        observeTimer()
        bindEegHelper(attentionCollector)
        bindEegReporter(recorder)
    }

    /**
     * Cancel errors are swallowed so that the disposables are still cleared.
     */
    override fun onRelease() {
        super.onRelease()
        try {
            val dt = timer
            if (dt is RestTimer) {
                dt.cancel()
            }
        } catch (e: Exception) {
        }
        disposables.clear()
    }

    open fun observeTimer() {
        val dt = timer
        if (dt is RestTimer) {
            timeText.setValue(formatDuration(dt.restTime))
            dt.restTimeObservable
                .subscribe { timeText.setValue(formatDuration(it)) }
                .addTo(disposables)

            bindTimerToState(dt)

            dt.doneObservable.subscribe {
                release()
            }.addTo(disposables)
        }
    }
}
