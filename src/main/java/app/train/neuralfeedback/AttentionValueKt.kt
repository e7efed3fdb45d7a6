/*
 * Drives displayed attention values for a task view model, either from changes in a leading value
 * or from timers. bindAttentionValue moves a value against each change of the leading value and
 * clamps it to one side of a midpoint. leftAttentionValue steps a value toward the leading one
 * after a delay. rightAttentionValue jitters a value at random every ten seconds. Each one watches
 * the task state and drops its subscriptions or cancels its coroutine jobs when the task leaves
 * Started.
 */
package app.train.neuralfeedback

import app.android.ui.addTo
import app.focus.attention.ITask
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.observeTaskState
import app.observable.ValueHolder
import androidx.lifecycle.viewModelScope
import io.reactivex.disposables.CompositeDisposable
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun TrainTaskViewModel.bindAttentionValue(
        value: ValueHolder<Double>,
        leadingValue: ValueHolder<Double>,
        min :Double,
        max: Double,
        alterMin: Double,
        alterMax: Double,
        midValue: Double = 45.0) {
    val disposable = CompositeDisposable()
    observeTaskState {
        when(it) {
            ITask.State.Started ->  {

            }
            else -> {
                disposable.clear()
            }
        }
    }
    // Starting from the current leading value means a first emission equal to it changes nothing.
    var lastAttention = leadingValue.get()
    leadingValue.getSubject().subscribe { attention ->
        if (attention != lastAttention) {
            if (attention == midValue) {
                value.set(midValue)
            } else if (attention > midValue) {
                // The step runs against the change: with last 50, attention 60 and a draw of 0.5,
                // the value drops by 5 and is then kept within min..midValue.
                value.set((Random.nextDouble(alterMin, alterMax) * (lastAttention - attention) + value.get()).limit(min, midValue))
            } else {
                value.set((Random.nextDouble(alterMin, alterMax) * (lastAttention - attention) + value.get()).limit(midValue, max))
            }
            lastAttention = attention
        }
    }.addTo(disposable)
}

/**
 * Both variants step up after the default ten-second delay; the short one steps up by half as much
 * as it steps down.
 */
fun TrainTaskViewModel.bindLeftAttentionValue(leftValue :ValueHolder<Double>, leadingValue: ValueHolder<Double>) = leftAttentionValue(leftValue, leadingValue, 10, 10)

fun TrainTaskViewModel.bindLeftAttentionValueShort(leftValue :ValueHolder<Double>, leadingValue: ValueHolder<Double>) = leftAttentionValue(leftValue, leadingValue, 5, 10)

/**
 * On each leading emission, at most one pending job steps leftValue toward the leading value,
 * clamped to 0..100. An opposite job is cancelled, and a same-direction job is left running, so
 * repeated emissions do not postpone the step.
 */
fun TrainTaskViewModel.leftAttentionValue(leftValue :ValueHolder<Double>, leadingValue: ValueHolder<Double>, alterUp :Int, alterDown :Int, delayMillis: Long = 10000) {
    val disposable = CompositeDisposable()
    val timeDisposable = CompositeDisposable()
    var jobDown: Job? = null
    var jobUp: Job? = null


    fun startLeftUpJob() {
        jobUp = this.viewModelScope.launch {
            delay(delayMillis)
            leftValue.set((leftValue.get() + alterUp).coerceAtMost(100.0))
            // Clearing the handle lets the next leading emission schedule another step; without a
            // new emission no further step happens.
            jobUp = null
        }
    }

    fun startLeftDownJob() {
        jobDown = this.viewModelScope.launch {
            delay(delayMillis)
            leftValue.set((leftValue.get() - alterDown).coerceAtLeast(0.0))
            jobDown = null
        }
    }

    fun observeLeadingChange() {
        leadingValue.getSubject().subscribe {
            if (leadingValue.get() > leftValue.get()) {
                jobDown?.cancel()
                jobDown = null
                if (jobUp == null) {
                    startLeftUpJob()
                }
            } else if (leadingValue.get() < leftValue.get()) {
                jobUp?.cancel()
                jobUp = null
                if (jobDown == null) {
                    startLeftDownJob()
                }
            }
        }.addTo(disposable, timeDisposable)
    }


    onStateChange().subscribe {
        if (it == ITask.State.Started) {
            observeLeadingChange()
        } else {
            //pause notifications from leading
            disposable.clear()
            //remove jobs
            jobUp?.cancel()
            jobUp = null
            jobDown?.cancel()
            jobDown = null
        }

        // Clearing timeDisposable here also ends this state subscription, so nothing restarts
        // after Done or Released.
        if (it == ITask.State.Done || it == ITask.State.Released) {
            timeDisposable.clear()
        }
    }.addTo(timeDisposable)
}

fun TrainTaskViewModel.bindRightAttentionValue(rightValue: ValueHolder<Double>) = rightAttentionValue(rightValue, 16, 93, 3, 30)

fun TrainTaskViewModel.bindRightAttentionValueWide(rightValue: ValueHolder<Double>) = rightAttentionValue(rightValue, 16, 93, 10, 40)



/**
 * While Started, the first jitter comes ten seconds in and then one every ten seconds until
 * another state cancels the job.
 */
fun TrainTaskViewModel.rightAttentionValue(rightValue: ValueHolder<Double>, min: Int, max: Int, alterAmplitude :Int, alterWidth: Int){
    var job :Job? = null
    observeTaskState {
        when(it) {
            ITask.State.Started -> {
                job = this.viewModelScope.launch {
                    delay(10000L)
                    while (true) {
                        jitterValue(rightValue, max, alterAmplitude, alterWidth, min)
                        delay(10000L)
                    }
                }
            }
            else -> {
                job?.cancel()
                job = null
            }
        }
    }
}

/**
 * Checks the lower bound first, so when min exceeds max the result is min instead of an exception.
 */
fun Double.limit(min :Double, max :Double) :Double {
    if (this < min) {
        return min
    } else if (this > max) {
        return max
    }
    return this
}

/**
 * With min 16, max 93, amplitude 3, width 30 and value 50, the draw falls in 23..77. A draw of 60
 * gives 63, and 40 gives 37. Near a bound, that side's amplitude drops to 0 and its limit moves
 * inward by the amplitude.
 */
private fun jitterValue(rightValue: ValueHolder<Double>, max :Int, alterAmplitude :Int, alterWidth :Int, min :Int) {
    val maxVal :Double
    val maxAmpl :Int
    if (rightValue.get() > max - alterAmplitude) {
        maxVal = (max - alterAmplitude).toDouble()
        maxAmpl = 0
    } else {
        maxVal = kotlin.math.min(rightValue.get()+alterWidth, max.toDouble())
        maxAmpl = alterAmplitude
    }

    val minVal :Double
    val minAmpl :Int
    if (rightValue.get() < min + alterAmplitude) {
        minVal = (min + alterAmplitude).toDouble()
        minAmpl = 0
    } else {
        minVal = kotlin.math.max(rightValue.get()-alterWidth, min.toDouble())
        minAmpl = alterAmplitude
    }

    // A new generator seeded from the clock is built on every call.
    Random(System.currentTimeMillis()).nextDouble(minVal + minAmpl, maxVal - maxAmpl).apply {
        if (this > rightValue.get()) {
            rightValue.set(this + maxAmpl)
        } else {
            rightValue.set(this - minAmpl)
        }
    }
}
