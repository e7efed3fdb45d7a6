/*
 * Pause-and-resume stopwatch implementing TimeRange, where both start and end report the elapsed
 * milliseconds: the saved time from earlier runs plus, while running, the time since the last
 * resume. While running, it emits the elapsed value on the main thread, aligned to whole elapsed
 * seconds, through a subject that gives subscribers only later ticks.
 */
package app.focus.attention

import app.android.ui.addTo
import app.util.TimeRange
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class ElapsedTimer : TimeRange {
    private val resultDelayMillis = 10L
    private val secondTicks = PublishSubject.create<Long>()
    private var accumulatedMillis: Long = 0
    private var resumedAtMillis: Long = 0

    private var running = false

    @get:JvmName("startTimeValue") val startTime
        get() = endTime

    override fun getStartTime(): Long = startTime

    override fun getEndTime(): Long = endTime


    @get:JvmName("endTimeValue") val endTime: Long
        get() = if (!running) {
            accumulatedMillis
        } else {
            accumulatedMillis + System.currentTimeMillis() - resumedAtMillis
        }

    fun getSecondTicks(): Observable<Long> {
        return this.secondTicks;
    }

    fun pauseTimer() {
        if (running) {
            // Folds the current run into the saved total before running turns false, since
            // afterwards the getter returns only the saved value.
            accumulatedMillis = startTime
            running = false
            tickSubscription.clear()
        }
    }

    fun stopTimer() {
        pauseTimer()
        tickSubscription.clear()
    }

    fun resumeTimer() {
        if (!running) {
            running = true
            resumedAtMillis = System.currentTimeMillis()
            scheduleNextTick()
        }
    }

    private val tickSubscription = CompositeDisposable()

    private fun scheduleNextTick() {
        // A remainder of at most 10 ms ticks at once; for example, 5008 ms gives no delay.
        val resultMillis = endTime % 1000
        // E.g. elapsed 5350 ms gives a first tick after 650 ms, then one every 1000 ms.
        val startDelay = if (resultMillis > resultDelayMillis) 1000 - resultMillis else 0L
        tickSubscription.clear()
        Observable.interval(startDelay, 1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { secondTicks.onNext(endTime) }
            .addTo(tickSubscription)
    }
}
