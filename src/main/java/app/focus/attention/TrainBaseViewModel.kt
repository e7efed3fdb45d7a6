package app.focus.attention

import tech.velvivan.focusnow.domain.model.course.EEGData

/**
 * A timed training run with rewards: a round lasts the item's whole duration, EEG is reported
 * under the item's name, and the record is built from what the run collected.
 */
abstract class TrainBaseViewModel : RewardTaskViewModel() {

    /** The full length of the run, in milliseconds. */
    abstract fun totalDurationMillis(): Long

    /** The name shown for the run and used as its report tag. */
    abstract fun displayName(): String

    override val roundDuration: Long
        get() = totalDurationMillis()

    override val tag: String
        get() = displayName()

    /** The EEG collected during the run so far. */
    fun eegSource(): Lazy<EEGData> = lazyOf(attentionCollector.buildEEGData())

    /** The time trained so far, in milliseconds. */
    fun durationMillis(): Lazy<Long> = lazyOf(timer.getEndTime())

    /** Points earned during the run. */
    fun basePoints(): Lazy<Int> = lazyOf(points.requireValue())

    /** Rewards given during the run. */
    fun bonusPoints(): Lazy<Int> = lazyOf(rewardCount.requireValue())

    /** The reward transaction state that closes the run. */
    fun sessionKey(): String = completedState
}
