/*
 * Drives a rocket training game from the headband's attention stream. While the session state is
 * Started, it copies each attention reading into observable holders for the view. For junior plans
 * it also runs its own reward loop, whose wait shortens as attention rises. The attention
 * subscriptions open on Started and are cleared when the state changes. Non-junior plans use the
 * base class's reward scheduling and the left and right range bindings.
 */
package game.rocket

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.headband.HeadbandManager
import app.attention.AttentionLevel
import app.focus.attention.HeadbandController
import app.focus.attention.HeadbandSession
import app.focus.attention.TrainStateDelegate
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.observeTaskState
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.averageAttentionValue
import app.train.neuralfeedback.bindAttentionValue
import app.train.neuralfeedback.bindLeftAttentionValue
import app.train.neuralfeedback.bindRightAttentionValue
import app.common2.AppConfig
import app.observable.ValueHolder
import app.android.ui.addTo
import kotlin.math.roundToInt

class RocketGameViewModel(
    private val trainPlanRepository: TrainPlanRepository
) : TrainTaskViewModel(trainPlanRepository), HeadbandController by TrainStateDelegate() {

    /**
     * Keeps observeAttentionLevel from stacking subscriptions on repeated Started states; it is
     * reset to false when the state leaves Started.
     */
    private var attentionObserved = false

    /**
     * Latest raw attention reading, set by observeAttention and passed to both range bindings.
     */
    val leadingAttentionValue = ValueHolder(50.0)
    val initialAttentionValue = ValueHolder(45.0)
    val secondaryAttentionValue = ValueHolder(45.0)
    /**
     * Bucket of the latest reading: LOW up to AttentionLevel.LOW.max, MEDIUM up to MEDIUM.max,
     * otherwise HIGH.
     */
    val leadingAttentionLevel = ValueHolder(AttentionLevel.LOW)

    /**
     * Junior plans replace the base reward scheduling with the attention-paced loop in
     * bindJuniorReward.
     */
    override fun scheduleReward() {
        if (isJuniorTrain()) {
            bindJuniorReward()
        } else {
            super.scheduleReward()
        }
    }


    /**
     * Stores the rounded average attention of the current EEG data before the base record is
     * built, so the record can read it; an average of 62.6 is stored as 63.
     */
    override suspend fun buildRecord(): Pair<EEGData, Any> {
        val data = eegSource().value
        attentionAverage.set(data.averageAttentionValue().roundToInt())
        return super.buildRecord()
    }

    override fun release() {
        super.release()
        // Cancels this view model's coroutine scope after the base cleanup, which also stops any
        // pending junior reward job launched in it.
        cancel()
    }


    private fun bindJuniorReward() {
        val bag = CompositeDisposable()
        // Shared by the local functions: initAttention is the reading that chose the current wait,
        // lastAttention is the newest reading, and rewardJob is the pending wait.
        var initAttention = 0.0
        var lastAttention = 0.0
        var rewardJob: Job? = null

        // 发送奖励
        fun delayReward(attention: Double) {
            initAttention = attention
            lastAttention = attention
            rewardJob = launch {
                // Wait tiers: below 35 waits 10 s, below 55 waits 5 s, below 70 waits 3 s,
                // otherwise 1 s. A start at 60 therefore rewards after 3 s.
                when {
                    initAttention < 35.0 -> {
                        delay(10 * 1000L)
                    }

                    initAttention < 55 -> {
                        delay(5 * 1000L)
                    }

                    initAttention < 70 -> {
                        delay(3 * 1000L)
                    }

                    else -> {
                        delay(1 * 1000L)
                    }
                }
                reward()
                // Starts the next round from the newest reading, so readings that arrived during
                // the wait set the next delay; the loop runs until it is cancelled.
                delayReward(lastAttention)
            }
        }

        // 监听专注度变化
        fun observerRewardAttention(bag: CompositeDisposable) {
            HeadbandManager.instance.attentionFlow
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The first reading after Started begins the loop.
                    if (rewardJob == null) {
                        delayReward(it)
                    } else {
                        // Restarts depend on the tier that chose the current wait. For example, a
                        // wait started at 72 is cancelled by a reading of 65, which restarts it
                        // with a 3 s wait.
                        when {
                            initAttention < 55 -> {
                                // 专注度下降时, 取消当前奖励并按新的专注度重新计时
                                if (it < lastAttention) {
                                    rewardJob?.cancel()
                                    rewardJob = null
                                    delayReward(it)
                                }
                            }

                            initAttention < 70 -> {
                                // 专注度降到55以下时, 取消当前奖励并重新计时
                                if (it < 55) {
                                    rewardJob?.cancel()
                                    rewardJob = null
                                    delayReward(it)
                                }
                            }

                            else -> {
                                // 专注度降到70以下时, 取消当前奖励并重新计时
                                if (it < 70) {
                                    rewardJob?.cancel()
                                    rewardJob = null
                                    delayReward(it)
                                }
                            }
                        }
                        // After a restart this repeats the value that delayReward already stored.
                        lastAttention = it
                    }
                }.addTo(bag)
        }
        // Any state other than Started drops the subscription and the pending reward, so no reward
        // fires outside a running session.
        observeTaskState {
            if (it == HeadbandSession.SessionState.Started) {
                observerRewardAttention(bag)
            } else {
                bag.clear()
                rewardJob?.cancel()
                rewardJob = null
            }
        }
    }

    init {
        // Runs at construction; bindRewardRange and bindSecondaryRange call isJuniorTrain, so
        // currentTrainItem must already be set or the !! throws.
        bindSession()
        attach(this)
        bindAttentionLevel()
        bindAttention()
        bindRewardRange()
        bindSecondaryRange()
    }

    private fun bindAttentionLevel() {
        val disposable = CompositeDisposable()
        onStateChange()
            .subscribe {
                if (it == HeadbandSession.SessionState.Started) {
                    observeAttentionLevel(disposable)
                } else {
                    disposable.clear()
                    attentionObserved = false
                }
            }.addTo(disposables)
    }

    private fun bindAttention() {
        val attentionDisposable = CompositeDisposable()
        onStateChange()
            .subscribe {
                if (it == HeadbandSession.SessionState.Started) {
                    observeAttention(attentionDisposable)
                } else {
                    attentionDisposable.clear()
                }
            }.addTo(disposables)
    }

    private fun observeAttentionLevel(disposable: CompositeDisposable) {
        if (attentionObserved) {
            return
        }
        attentionObserved = true
        // 监听专注度变化
        HeadbandManager.instance.attentionFlow.subscribe {
            when {
                // 低专注度
                it <= AttentionLevel.LOW.max -> {
                    leadingAttentionLevel.set(AttentionLevel.LOW)
                }
                it <= AttentionLevel.MEDIUM.max -> {
                    leadingAttentionLevel.set(AttentionLevel.MEDIUM)
                }
                else -> {
                    leadingAttentionLevel.set(AttentionLevel.HIGH)
                }
            }
        }.addTo(disposables, disposable)
    }

    private fun observeAttention(attentionDisposable: CompositeDisposable) {
        HeadbandManager.instance
            .attentionFlow
            .subscribe {
                leadingAttentionValue.set(it)
            }
            .addTo(attentionDisposable, disposables)
    }

    /**
     * Reads the fourth character from the end of localIndex; the plan is junior when it is '2'. A
     * localIndex shorter than four characters throws an index error.
     */
    fun isJuniorTrain(): Boolean {
        val localIndex = trainPlanRepository.currentTrainItem!!.localIndex
        return localIndex.get(
            localIndex.length - 4
        ) == '2'
    }

    private fun bindRewardRange() {
        if (isJuniorTrain()) {
            // Junior plans drive this holder from leadingAttentionValue with fixed arguments;
            // other plans use the left-side binding.
            bindAttentionValue(initialAttentionValue, leadingAttentionValue, 20.0, 80.0, 1.0, 4.0)
        } else {
            bindLeftAttentionValue(initialAttentionValue, leadingAttentionValue)
        }
    }

    private fun bindSecondaryRange() {
        if (isJuniorTrain()) {
            // Same pattern as bindRewardRange but with different fixed arguments; the non-junior
            // binding receives only the secondary holder.
            bindAttentionValue(secondaryAttentionValue, leadingAttentionValue, 10.0, 90.0, 3.0, 7.0)
        } else {
            bindRightAttentionValue(secondaryAttentionValue)
        }
    }

    /**
     * When AppConfig.isFeatureDisabled() returns true, the task lasts a fixed 30 s. Otherwise the
     * item's totalDuration in seconds is converted to milliseconds, so 300 becomes 300000.
     */
    override fun totalDurationMillis() = if (AppConfig.isFeatureDisabled()) {
        30 * 1000L
    } else {
        trainPlanRepository.currentTrainItem!!.totalDuration * 1000L
    }
}
