/*
 * Counts down a rest period of baseTime milliseconds, ticking on the main thread and pushing the
 * remaining milliseconds to restTimeObservable, then a signal to doneObservable at the end. start,
 * pause and cancel drive the ticking, and addTime lengthens both the total and the remainder. As a
 * TimeRange, startTime is the total length and endTime is the time used so far.
 */
package app.focus.attention

import app.android.ui.addTo
import app.util.TimeRange
import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber
import java.util.concurrent.TimeUnit

class RestTimer(private val baseTime: Long) : TimeRange {

    private var running = false
    /**
     * Clock time at which restTime was last brought up to date; each tick, pause and running
     * addTime subtracts the time since it.
     */
    private var lastTickTime = 0L
    private var extraTime = 0L

    /**
     * Margin in milliseconds: ticks fire this early before a whole-second boundary.
     */
    private val threshold = 10L

    private val restTimeSubject = PublishSubject.create<Long>()

    private val doneSubject = PublishSubject.create<Any>()

    private val disposables = CompositeDisposable()

    /**
     * Remaining milliseconds as of lastTickTime, not as of now.
     */
    var restTime = baseTime

    override fun getStartTime(): Long = startTime

    override fun getEndTime(): Long = endTime

    @get:JvmName("startTimeValue") val startTime: Long
        get() = baseTime + extraTime

    @get:JvmName("endTimeValue") val endTime: Long
        get() {
            return if (running) {
                // While running, this adds the time since the last tick, giving live
                // progress. With baseTime 60000, restTime 30000 and 400 ms since the tick, this is
                // 30400.
                startTime - restTime + System.currentTimeMillis() - lastTickTime
            } else {
                startTime - restTime
            }
        }

    val restTimeObservable: Observable<Long>
        get() = restTimeSubject

    val doneObservable: Observable<Any>
        get() = doneSubject

    /**
     * Values of zero or less are ignored. While running, the pending ticks are dropped, elapsed
     * time is settled, and ticks are realigned to the new remainder.
     */
    fun addTime(milliSeconds: Long) {
        if (milliSeconds > 0L) {
            extraTime += milliSeconds
            restTime += milliSeconds
            if (running) {
                disposables.clear()
                restTime -= System.currentTimeMillis() - lastTickTime
                if (restTime % 1000 == 0L) {
                    restTimeSubject.onNext(restTime)
                }
                scheduleTick()
            }
        }
    }

    private fun scheduleTick(){
        // First tick lands just before the remaining time crosses the next whole second
        val firstDelay = if (restTime % 1000 == 0L) {
            1000L
        } else {
            restTime - (restTime / 1000 * 1000)
        }
        // When the boundary is 10 ms or less away, for example restTime 4005, the first tick waits
        // a full second instead.
        val schedule = if (firstDelay > threshold) {
            firstDelay - threshold
        } else 1000L
        disposables.clear()
        // The first tick measures elapsed time from this moment.
        lastTickTime = System.currentTimeMillis()
        Timber.d("emit timer result delay $schedule")
        val disposable =
            Observable.interval(schedule, 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onTick(it)
                }
        disposable.addTo(disposables)
    }

    private fun onTick(tick: Long) {
        val now = System.currentTimeMillis()
        restTime -= now - lastTickTime
        Timber.d("rest time $restTime")
        lastTickTime = now
        // Rounds to the nearest second: 499 ms left gives 0.999 and so 0, ending the timer, while
        // 500 ms gives 1 and keeps it going.
        val sec = (1F * restTime / 1000 + 0.5).toLong()
        if (sec <= 0) {
            running = false
            restTime = 0L
            restTimeSubject.onNext(0L)
            doneSubject.onNext(Any())
            disposables.clear()
        } else
            restTimeSubject.onNext(restTime)
    }

    /**
     * Does nothing if not running. Settling elapsed time here lets a later start resume from the
     * true remainder.
     */
    fun pause() {
        Timber.d("timer pause $running")
        if (!running) return
        running = false
        disposables.clear()
        val now = System.currentTimeMillis()
        restTime -= now - lastTickTime
    }

    /**
     * Unlike pause, this neither deducts time since the last tick nor emits anything.
     */
    fun cancel() {
        running = false
        disposables.clear()
    }

    fun start() {
        Timber.d("timer start $running")
        if (running) return
        running = true
        // Emits at once only when the remainder sits within 10 ms above a whole second, such as
        // 30000 or 30005; otherwise the first value comes from the first tick.
        if (restTime % 1000 < threshold) {
            restTimeSubject.onNext(restTime)
        }
        scheduleTick()
    }


}
