/*
 * Runs a number-grid search in which the grid holds 1 to side squared in random order and the
 * player must pick the numbers in ascending order. value holds the next expected number, and
 * checkAndAdvance moves it on only after a correct pick. A dedicated ElapsedTimer replaces the
 * base timer; it shows seconds in timeText and follows the session's start, pause and stop.
 */
package app.train.game

import app.android.ui.addTo
import app.common2.formatTime
import app.domain.repository.TrainPlanRepository
import app.focus.attention.ElapsedTimer
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.bindHighAttentionReward
import app.observable.ValueHolder
import app.util.TimeRange

class DividedGameViewModel(private val trainPlanRepository: TrainPlanRepository) : TrainTaskViewModel(trainPlanRepository) {

    /**
     * Both modes use a 5 by 5 grid, so the shuffled list holds 1 to 25 either way.
     */
    enum class GridMode(val side: Int) {
        ENTRY(5),
        BASIC(5)
    }

    private val extTimer by lazy { ElapsedTimer() }

    override val timer: TimeRange get() = extTimer

    val numbers = arrayListOf<Int>()

    // The fourth character from the end of the item's local index selects the difficulty
    val mode: GridMode by lazy {
        val localIndex = trainPlanRepository.currentTrainItem!!.localIndex
        val isBasicIndex = localIndex[localIndex.length - 4] == '2'
        when (isBasicIndex) {
            true -> GridMode.BASIC
            else -> GridMode.ENTRY
        }
    }

    var value: ValueHolder<Int> = ValueHolder<Int>(1)

    init {
        bindSession()
        // Fill the grid with 1..cellCount in random order
        val total = mode.side * mode.side
        if (total > 0) {
            var i = 0
            while (i < total) {
                i++
                numbers.add(i)
            }
        }
        numbers.shuffle()
        value.set(1)
    }

    val cellCount: Int
        get() = mode.side * mode.side

    val sideLength: Int
        get() = mode.side

    override fun scheduleReward() {
        bindHighAttentionReward(5000L) {
            reward()
        }
    }

    /**
     * index is a position in numbers: if numbers[7] is 1 while value is 1, picking 7 returns true
     * and value becomes 2, while any other pick returns false and leaves value unchanged.
     */
    fun checkAndAdvance(index: Int): Boolean {
        val currentNumber = numbers[index]
        val expected = value.requireValue()
        if (currentNumber != expected) {
            return false
        }
        value.set(value.requireValue() + 1)
        return true
    }

    override fun observeTimer() {
        extTimer.getSecondTicks()
            .subscribe {
                timeText.set(formatTime(it))
            }.addTo(disposables)
        this.bindTimer(extTimer)
    }

    override fun release() {
        super.release()
        disposables.clear()
        extTimer.stopTimer()
    }
}
