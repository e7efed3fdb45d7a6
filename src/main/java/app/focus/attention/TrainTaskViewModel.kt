/*
 * Holds the state of one training run: the current and next plan item, the answer tally behind its
 * accuracy and streak figures, and the upload of its result. Answers go through countAnswer before
 * buildRecord is called, because the record reads the counters at that moment. buildRecord fetches
 * the reward transaction and packs duration, points, EEG data and the tally into a record.
 * uploadResult then sends it down the homework or training path. Most flags read the repository
 * and the global simulated setting live, except nextItem.
 */
package app.focus.attention

import app.common2.AppConfig
import app.di.LocalRecordManager
import app.di.RewardHelper
import app.domain.repository.TrainPlanRepository
import app.observable.ValueHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import retrofit2.HttpException
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.TransactionResponse
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.TrainItem
import tech.velvivan.focusnow.train.model.TrainRecord
import tech.velvivan.focusnow.train.model.TrainResult
import tech.velvivan.focusnow.train.model.newTrainRecord
import timber.log.Timber
import java.io.IOException
import kotlin.math.max

open class TrainTaskViewModel(private val trainPlanRepository: TrainPlanRepository) :
        TrainBaseViewModel(),
        CoroutineScope {

    companion object {
        const val STATUS_IDLE = 0
        const val STATUS_RUNNING = 1
        const val STATUS_DONE = 2

        /**
         * Throws IOException only while reading the body; a throwable that is not an
         * HttpException, or one without an error body, yields an empty string.
         */
        @Throws(IOException::class)
        fun readErrorBody(t: Throwable): String {
            return (((t as? HttpException)?.response())?.errorBody())?.string() ?: ""
        }
    }

    /**
     * Each instance makes its own MainScope, so coroutines launched on this view model run on the
     * main dispatcher.
     */
    override val coroutineContext = MainScope().coroutineContext

    val currentItem: TrainItem?
        get() = trainPlanRepository.currentTrainItem

    val isPlanCompletedToday: Boolean
        get() {
            return !trainPlanRepository.trainingStarted &&
                    !AppConfig.simulated &&
                    trainPlanRepository.summaryInfoLiveData.value?.completedToday == true
        }

    val isHomeworkReportPending: Boolean
        get() = !trainPlanRepository.trainingStarted && AppConfig.simulated

    /** Homework gives the completion reward once today's homework is done. */
    fun hasHomeworkReward(): Boolean =
            trainPlanRepository.summaryInfoLiveData.value?.completedToday == true

    /**
     * Computed once on first read and then kept, so later status changes or startNextItem do not
     * move it. Example: with A done, B current and C open, only one item is done, so B is skipped
     * and C is picked; with three or more done, the current item itself may be returned.
     */
    val nextItem: TrainItem? by lazy {
        val items = trainPlanRepository.trainPlan?.items
        val completedCount = items?.count { it.status == STATUS_DONE } ?: 0
        if (completedCount >= 3) {
            items?.firstOrNull { it.status != STATUS_DONE }
        } else {
            items?.firstOrNull { it.status != STATUS_DONE && it.id != currentItem?.id }
        }
    }

    /**
     * True for a run started from today's plan, false for one opened from the course list, which
     * sets trainingStarted.
     */
    val isDailyMode: Boolean
        get() = !trainPlanRepository.trainingStarted

    val isTrainingActive: Boolean
        get() = trainPlanRepository.updateInProgress

    var position = 0

    /** The run's mean attention, rounded; games set it from the collected EEG before the record is built. */
    val attentionAverage = ValueHolder(0)

    private var streak = 0
    fun incrementStreak() {
        streak += 1
    }

    private var totalCount = 0
    private var completedCount = 0
    private var maxStreak = 0

    /**
     * Through countAnswer this runs on each wrong answer, so completedCount ends up counting
     * misses; the streak that just ended is folded into maxStreak before it resets.
     */
    fun finishItem() {
        completedCount += 1
        maxStreak = max(maxStreak, streak)
        streak = 0
    }

    /** Counts one answer for the record: its answer rate and the longest run of right answers. */
    fun countAnswer(correct: Boolean) {
        incrementTotalCount()
        if (correct) incrementStreak() else finishItem()
    }

    /**
     * Setting simulated first makes isHomeworkReportPending true and isPlanCompletedToday false
     * for a daily run, so a later homework upload takes the report path.
     */
    fun startNextItem() {
        AppConfig.simulated = true
        trainPlanRepository.currentTrainItem = nextItem
    }

    fun incrementTotalCount() {
        totalCount += 1
    }

    /**
     * Treats completedCount as misses: 10 answers with 3 wrong give 1 - 3/10 = 0.7, and no answers
     * give 0 rather than dividing by zero.
     */
    private fun completionRate(): Float =
            if (totalCount == 0)
                0f
            else
                1 - completedCount * 1f / totalCount

    open suspend fun buildRecord(): Pair<EEGData, Any> {
        val eegData = eegSource().value
        // A failed reward request is logged and replaced by a locally built response, so the
        // record is still built.
        val transaction = try {
            RewardHelper.transaction(sessionKey())
        } catch (t: Throwable) {
            Timber.e(t, "reward error")
            TransactionResponse("mock", 0, System.currentTimeMillis(), sessionKey())
        }
        val item = trainPlanRepository.currentTrainItem!!
        val duration = (durationMillis().value / 1000).toInt()
        val gold = basePoints().value + transaction.value
        val extra = bonusPoints().value
        val signalFailureCount = (this as? HeadbandController)?.getSignalCount() ?: 0
        // continuousAnswerNum also counts a streak still open at the end: right, right, wrong,
        // right, right, right leaves maxStreak 2 and streak 3, so 3 is sent.
        val record = newTrainRecord(
                id = item.id,
                duration = duration,
                award = gold,
                score = extra,
                eegData = eegData,
                fromCourse = trainPlanRepository.trainingStarted,
                answerRate = completionRate(),
                continuousAnswerNum = max(maxStreak, streak),
                lowerAttentionWarnNum = signalFailureCount
        )
        return eegData to record
    }

    override fun totalDurationMillis(): Long = (trainPlanRepository.currentTrainItem?.totalDuration ?: 0) * 1000L

    override fun displayName(): String = trainPlanRepository.currentTrainItem!!.name

    open suspend fun uploadResult(eegData: EEGData, record: Any): TrainResult {
        return try {
            when (record) {
                is HomeworkRecord -> {
                    // A pending report turns the homework into a train record, uploads it on the
                    // training path, and then caches today's, best and last attention and the EEG
                    // data in the repository; otherwise the homework is uploaded as it is.
                    val homeworkResult = if (isHomeworkReportPending) {
                        val item = trainPlanRepository.currentTrainItem!!
                        Timber.d("TrainTaskViewModel, waitReportUploaded item = $item")
                        val trainRecord = convertHomeworkRecord(record, item.id)

                        val result = trainPlanRepository.uploadTrainRecord(trainRecord)

                        trainPlanRepository.attentionByLabel.put(R.string.today_atten, result.avgAttention.toFloat())
                        trainPlanRepository.attentionByLabel.put(R.string.hisbest_atten,
                                trainPlanRepository.trainPlan?.bestAttention ?: 0f)
                        trainPlanRepository.attentionByLabel.put(R.string.yestar_atten,
                                trainPlanRepository.trainPlan?.lastAttention ?: 0f)
                        trainPlanRepository.lastEegData = eegData
                        result
                    } else {
                        trainPlanRepository.uploadHomeworkRecord(record)
                    }
                    // Runs only after the upload returns, so on failure the local record stays
                    // stored.
                    LocalRecordManager.removeRecord(record.localId)
                    homeworkResult
                }
                is TrainRecord -> {
                    val result = trainPlanRepository.uploadTrainRecord(record)
                    LocalRecordManager.removeRecord(record.localId)
                    result
                }
                else -> {
                    throw IllegalArgumentException("Unknown record $record")
                }
            }
        } catch (t: Throwable) {
            // Every failure, including an unknown record type, is logged and rethrown to the
            // caller.
            Timber.e(t, "TrainTaskViewModel, waitReportUploaded")
            throw t
        }
    }
}
