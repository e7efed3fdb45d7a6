/*
 * Runs a tree-growing training task that forwards headband controller calls to a
 * TrainStateDelegate and pays coin rewards. While training, startRewardTracking turns each
 * attention reading into a reward interval and fires its callback on a self-rescheduling timer. At
 * the end, buildRecord derives average attention and points from the EEG data, and uploadResult
 * pays the points not yet rewarded, in 100-coin batches and then a final remainder, before the
 * base upload. rewardCoins is the running paid total shared by checkReward and uploadResult.
 */
package app.train.tree

import androidx.lifecycle.viewModelScope
import app.android.ui.addTo as bindTo
import app.di.RewardHelper
import app.domain.repository.TrainPlanRepository
import app.focus.attention.HeadbandController
import app.focus.attention.HeadbandSession
import app.focus.attention.TrainStateDelegate
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.isTaskStarted
import app.focus.attention.observeTaskState
import app.headband.HeadbandManager
import app.train.sound.rewardTable
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.LogUtil
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.averageAttentionValue
import tech.velvivan.focusnow.domain.model.course.calculateReward
import tech.velvivan.focusnow.train.model.TrainResult

private const val MAX_REWARD_PER_ROUND = 15000f

internal class GrowthOfTreeViewModel(
    repo: TrainPlanRepository
) : TrainTaskViewModel(repo), HeadbandController {

    /// 奖励金币
    private var rewardCoins: Int = 0

    /// 上传奖励
    private var rewardJob: Job? = null

    private val stateHolder = TrainStateDelegate()

    /**
     * Read lazily, so the repository must have a current train item with a selected stage by first
     * use, or the non-null assertions throw.
     */
    val stage by lazy { repo.currentTrainItem!!.selectedStage!! }

    init {
        bindSession()
        attach(this)
    }

    override fun scheduleReward() {
    }

    override fun addStateListener(headband: HeadbandSession) {
        stateHolder.addStateListener(headband)
    }

    override fun attach(headband: HeadbandSession) {
        stateHolder.attach(headband)
    }

    override fun bindHeadband(headband: HeadbandSession) {
        stateHolder.bindHeadband(headband)
    }

    override fun setOnDoneAction(action: () -> Unit) {
        stateHolder.setOnDoneAction(action)
    }

    override fun setSoundEnabled(enabled: Boolean) {
        stateHolder.setSoundEnabled(enabled)
    }

    override fun getSignalCount(): Int {
        return stateHolder.getSignalCount()
    }

    override val roundDuration: Long
        get() = super.roundDuration

    /**
     * Fills attentionAverage and points from the collected EEG before the base builds the record;
     * stage is 1-based, so stage 1 reads rewardTable[0].
     */
    override suspend fun buildRecord(): Pair<EEGData, Any> {
        val eeg = eegSource().value
        attentionAverage.set(eeg.averageAttentionValue().roundToInt())
        points.set(eeg.calculateReward(rewardTable[stage - 1], 1))
        return super.buildRecord()
    }

    override suspend fun uploadResult(eegData: EEGData, record: Any): TrainResult {
        // 奖励，检测最后可能没到100金币
        checkReward()
        // Waits for the batch loop so rewardCoins includes every 100-coin payout before the
        // remainder is computed.
        rewardJob?.join()

        // Only a remainder of 1 to 100 is paid here: with points 1250 and rewardCoins 1200, 50
        // coins go out; a larger remainder, left when the loop stopped after failures, is not
        // paid.
        val reward = points.get() - rewardCoins
        if (reward in 1..100) {
            try {
                val result = RewardHelper.transaction("TRAINING_ST_IN_PROG_BATCH", reward)
                rewardCoins += result.value
                LogUtil.i("batch reward coin ${result.value}")
            } catch (e: Exception) {
                LogUtil.e(e, "batch reward error")
            }
        }
        return super.uploadResult(eegData, record)
    }

    private var delayTime = 4000L

    // 计算最大奖励次数
    private fun getMaxRewardCount(): Int {
        return (MAX_REWARD_PER_ROUND / delayTime).roundToInt()
    }

    /**
     * Starts at most one payout coroutine, which pays 100 coins at a time while at least 100 are
     * owed, stops after three failures in a row and waits 100 ms between attempts.
     */
    private fun checkReward() {
        if (rewardJob == null) {
            rewardJob = viewModelScope.launch {
                try {
                    var failCount = 0
                    while (true) {
                        val leftCoin = points.get() - rewardCoins
                        if (leftCoin >= 100 && failCount < 3) {
                            try {
                                val reward = RewardHelper.transaction(
                                    "TRAINING_ST_IN_PROG_BATCH",
                                    100
                                )
                                rewardCoins += reward.value
                                LogUtil.i("batch reward coin ${reward.value}")
                                failCount = 0
                            } catch (e: Exception) {
                                LogUtil.e(e, "batch reward error")
                                failCount++
                            }
                            delay(100)
                        } else {
                            break
                        }
                    }
                } finally {
                    // Clears the handle even on cancellation, so a later call can start a new
                    // loop.
                    rewardJob = null
                }
            }
        }
    }

    fun startRewardTracking(onReward: () -> Unit) {
        var currentDelayTime: Long = 0
        var rewardJob: Job? = null
        // Long.MAX_VALUE means no timer is pending, so the first interval always schedules one.
        var nextRewardTime: Long = Long.MAX_VALUE
        val disposables = io.reactivex.disposables.CompositeDisposable()

        // 到时发放奖励，并按当前间隔安排下一次
        fun scheduleReward(time: Long) {
            nextRewardTime = System.currentTimeMillis() + time
            rewardJob = viewModelScope.launch {
                delay(time)
                onReward.invoke()
                scheduleReward(currentDelayTime)
            }
        }

        fun updateProgressDelay(newDelay: Long) {
            if (currentDelayTime != newDelay) {
                currentDelayTime = newDelay

                // Reschedules only when the new interval would fire sooner than the pending timer:
                // 1000 ms against 3000 ms left cancels and restarts, while a longer interval takes
                // effect from the next cycle.
                if (System.currentTimeMillis() + newDelay < nextRewardTime) {
                    rewardJob?.cancel()
                    scheduleReward(newDelay)
                }
            }
        }
        fun subscribeAttention() {
            // Drops any earlier subscription so a repeated Started does not subscribe twice.
            disposables.clear()
            HeadbandManager.instance
                .attentionFlow
                .subscribe {
                    // Higher attention shortens the interval: 45 falls in the 50 band and gives
                    // 2000 ms; above 70 gives 500 ms.
                    when {
                        it <= 10.0 -> 4000
                        it <= 20.0 -> 3500
                        it <= 30.0 -> 3000
                        it <= 40.0 -> 2500
                        it <= 50.0 -> 2000
                        it <= 60.0 -> 1500
                        it <= 70.0 -> 1000
                        else -> 500
                    }.toLong().let { time ->
                        delayTime = time
                        updateProgressDelay(time)
                    }
                }.bindTo(this.disposables, disposables)
        }
        if (isTaskStarted) {
            subscribeAttention()
        }
        observeTaskState { state ->
            when(state) {
                HeadbandSession.SessionState.Started -> {
                    subscribeAttention()
                }
                else -> {
                    // Any state other than Started stops updates, cancels the pending timer and
                    // resets both values so the next start schedules afresh.
                    disposables.clear()
                    rewardJob?.cancel()
                    nextRewardTime = Long.MAX_VALUE
                    currentDelayTime = 0
                }
            }
        }
    }
}
