/*
 * Runs the dig-gold training task. While the task state is Started, headband attention readings
 * are copied into attentionValue; any other state drops that subscription. When a round ends,
 * buildRecord turns the session's EEG data into an average attention and a point total scaled by
 * the stage's entry in rewardTable. uploadResult then pays those points out as coins: first in
 * batches of 100, then the remainder in one transaction, before the base upload runs.
 */
package app.train.sound

import androidx.lifecycle.viewModelScope
import app.android.ui.addTo
import app.common2.AppConfig
import app.di.RewardHelper
import app.domain.repository.TrainPlanRepository
import app.focus.attention.HeadbandController
import app.focus.attention.ITask
import app.focus.attention.TrainStateDelegate
import app.focus.attention.TrainTaskViewModel
import app.headband.HeadbandBridge
import app.observable.ValueHolder
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import timber.log.Timber
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.averageAttentionValue
import tech.velvivan.focusnow.domain.model.course.calculateReward
import tech.velvivan.focusnow.train.model.TrainResult

class DigGoldViewModel(trainPlanRepository: TrainPlanRepository) :
    TrainTaskViewModel(trainPlanRepository), HeadbandController by TrainStateDelegate() {

    /**
     * The current train item's stage, or defaultLevel if it has none. It is used as a 1-based
     * index into rewardTable, so stage 3 uses 33. The !! throws if there is no current train item.
     */
    val selectedStage by lazy {
        trainPlanRepository.currentTrainItem!!.selectedStage
            ?: defaultLevel
    }
    val attentionValue = ValueHolder(0.0)

    private var waitJob:Job? = null
    /**
     * Coins granted so far. Points minus this value is what is still owed.
     */
    private var rewardCoins = 0

    init {
        bindSession()
        attach(this)
        observeState()
    }


    private fun observeState() {
        // This set is shared across state changes, so a non-Started state can end just the
        // attention stream while the state subscription stays alive in disposables.
        val attentionDisposable = CompositeDisposable()
        onStateChange().subscribe { state ->
            when (state) {
                ITask.State.Started -> {
                    observeAttention(attentionDisposable, this)
                }
                else -> {
                    attentionDisposable.clear()
                }
            }
        }.addTo(disposables)
    }

    private fun observeAttention(attentionDisposable: CompositeDisposable, digGoldViewModel: DigGoldViewModel) {
        HeadbandBridge.onAttention().subscribe {
            pushAttention(digGoldViewModel, it)
        }.addTo(attentionDisposable, digGoldViewModel.disposables)
    }

    private fun pushAttention(
        digGoldViewModel: DigGoldViewModel,
        it: Double
    ) {
        digGoldViewModel.attentionValue.set(it)
    }

    override suspend fun buildRecord(): Pair<EEGData, Any> {
        val eegData = eegSource().value
        attentionAverage.set(eegData.averageAttentionValue().roundToInt())
        // Passes the stage's base reward (22 at stage 2) and 1 to calculateReward. The result
        // becomes points, which the coin claims later settle against.
        points.set(eegData.calculateReward(rewardTable[selectedStage - 1], 1))
        return super.buildRecord()
    }

    override val roundDuration: Long
        get() = if (AppConfig.isFeatureDisabled()) {
            30_000L
        } else {
            super.roundDuration
        }

    // Claims pending reward coins in batches of 100, giving up after 3 failures in a row
    private fun checkReward() {
        // If a claim loop is already running, it is left to finish rather than started a second
        // time.
        if (waitJob != null) {
            return
        }
        var failCount = 0
        waitJob = viewModelScope.launch {
            try {
                // With 350 points and nothing claimed, three batches bring rewardCoins to 300, and
                // the loop stops with 50 left for uploadResult. Three failures in a row also stop
                // it.
                while (points.requireValue() - rewardCoins >= 100 && failCount < 3) {
                    try {
                        val transactionResponse = RewardHelper.transaction("TRAINING_ST_IN_PROG_BATCH", 100)
                        // Adds the value actually granted, not the 100 requested, so a smaller
                        // grant keeps the loop going.
                        rewardCoins += transactionResponse.value
                        Timber.d("batch reward coin ${transactionResponse.value}")
                        failCount = 0
                    } catch (e: Exception) {
                        Timber.e(e, "batch reward error")
                        failCount++
                    }
                    delay(100)
                }
            } finally {
                // Cleared in finally so a later call can start a new loop even after an error or
                // cancellation.
                waitJob = null
            }
        }
    }

    // Settles the remaining reward (at most 100 coins) before the result is uploaded
    override suspend fun uploadResult(eegData: EEGData, record: Any): TrainResult {
        checkReward()
        // Waits for the batch loop, so the remainder below is computed from the final rewardCoins.
        waitJob?.join()
        val needRewardCoins = points.requireValue() - rewardCoins
        // Only a remainder of 1 to 100 is claimed. A failure is logged, and the upload still goes
        // ahead.
        if (needRewardCoins in 1..100) {
            try {
                val transactionResponse = RewardHelper.transaction("TRAINING_ST_IN_PROG_BATCH", needRewardCoins)
                rewardCoins += transactionResponse.value
                Timber.d("batch reward coin ${transactionResponse.value}")
            } catch (e: Exception) {
                Timber.e(e, "batch reward error")
            }
        }
        return super.uploadResult(eegData, record)
    }

    /**
     * Left empty so nothing is scheduled here; coins are claimed in uploadResult.
     */
    override fun scheduleReward() {
        //Nothing
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
