/*
 * Turns the headband's attention stream into observable values for an attention-training round:
 * the current attention value, a LOW/MEDIUM/HIGH level, and lower and upper threshold holders. The
 * init block calls bindSession and attach before the two state subscriptions, then binds the
 * thresholds according to whether the current train item is level two. Once the session state is
 * Started, attention values feed both the value and the level. Leaving Started drops only the
 * value subscription. Everything else lives in disposables until onCleared.
 */
package app.train.launch

import app.android.ui.addTo as bind

import app.attention.AttentionLevel

import app.common2.AppConfig

import app.domain.repository.TrainPlanRepository

import app.focus.attention.HeadbandController
import app.focus.attention.HeadbandSession
import app.focus.attention.RestTimer
import app.focus.attention.TrainStateDelegate
import app.focus.attention.TrainTaskViewModel

import app.headband.HeadbandManager

import app.observable.ValueHolder

import app.train.neuralfeedback.bindLeftAttentionValue
import app.train.neuralfeedback.bindLeftAttentionValueShort
import app.train.neuralfeedback.bindRightAttentionValue
import app.train.neuralfeedback.bindRightAttentionValueWide

import io.reactivex.disposables.CompositeDisposable

import kotlin.math.roundToInt

import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.averageAttentionValue

class TrainAttentionViewModel(
    private val trainPlanRepository: TrainPlanRepository,
) : TrainTaskViewModel(trainPlanRepository), HeadbandController by TrainStateDelegate() {

    /**
     * Casts the inherited timer and throws ClassCastException if it is not a RestTimer.
     */
    val trainModel: RestTimer
        get() = timer as RestTimer

    // 当前专注度值
    val leadingAttentionValue: ValueHolder<Double> = ValueHolder(-1.0)

    /**
     * Start at 55 and 65 and are passed to the bind helpers chosen by updateLowerThresholds and
     * updateUpperThresholds.
     */
    val lowerBound: ValueHolder<Double> = ValueHolder(55.0)
    val upperBound: ValueHolder<Double> = ValueHolder(65.0)

    /**
     * Stays LOW until the first attention value arrives after Started.
     */
    val leadingAttentionLevel: ValueHolder<AttentionLevel> = ValueHolder(AttentionLevel.LOW)

    init {
        bindSession()
        attach(this)
        observeTrainState()
        observeState()
        updateLowerThresholds()
        updateUpperThresholds()
    }

    override val roundDuration: Long
        get() {
            // With the feature disabled, every round is fixed at 30000 ms, which is 30 s.
            if (AppConfig.isFeatureDisabled()) {
                return 30000L
            }

            return super.roundDuration
        }

    private var attentionObserving: Boolean = false

    private fun observeTrainState() {
        onStateChange()
            .subscribe { state ->
                if (HeadbandSession.SessionState.Started == state) {
                    observeAttentionLevel()
                }
            }
            .bind(disposables)
    }

    private fun observeAttentionLevel() {
        // The flag stops a second Started state from adding a duplicate level subscription; this
        // one stays until disposables is cleared.
        if (attentionObserving) return
        attentionObserving = true

        HeadbandManager.instance
            .attentionFlow
            .subscribe { value ->
                if (value <= AttentionLevel.LOW.max) {
                    leadingAttentionLevel.set(AttentionLevel.LOW)
                } else if (value <= AttentionLevel.MEDIUM.max) {
                    leadingAttentionLevel.set(AttentionLevel.MEDIUM)
                } else {
                    leadingAttentionLevel.set(AttentionLevel.HIGH)
                }
            }
            .bind(disposables)
    }

    private fun updateLowerThresholds() {
        if (isLevelTwo()) {
            this.bindLeftAttentionValueShort(lowerBound, leadingAttentionValue)
        } else {
            this.bindLeftAttentionValue(lowerBound, leadingAttentionValue)
        }
    }

    private fun observeState() {
        // A separate container lets a non-Started state cancel only the value stream, and clear()
        // leaves it reusable for the next Started.
        val attentionDisposable = CompositeDisposable()
        onStateChange().subscribe { state ->
            if (state == HeadbandSession.SessionState.Started) {
                observeAttention(attentionDisposable)
            } else {
                attentionDisposable.clear()
            }
        }.bind(disposables)
    }

    private fun observeAttention(attentionDisposable: CompositeDisposable) {
        HeadbandManager.instance
            .attentionFlow
            .subscribe { value ->
                leadingAttentionValue.set(value)
            }.bind(attentionDisposable, disposables)
    }

    private fun updateUpperThresholds() {
        if (isLevelTwo()) {
            this.bindRightAttentionValueWide(upperBound)
        } else {
            this.bindRightAttentionValue(upperBound)
        }
    }

    override suspend fun buildRecord(): Pair<EEGData, Any> {
        // The rounded average is stored before super.buildRecord runs.
        val averageAttention = attentionCollector.buildEEGData()
        attentionAverage.set(averageAttention.averageAttentionValue().roundToInt())
        return super.buildRecord()
    }

    fun isLevelTwo(): Boolean {
        // The !! throws if there is no current item. The level digit sits four characters from the
        // end, so "ab2cde" (length 6, index 2) counts as level two, and a string shorter than four
        // throws.
        val trainItem = trainPlanRepository.currentTrainItem!!
        return trainItem.localIndex[trainItem.localIndex.length - 4] == '2'
    }

    override fun onCleared() {
        super.onCleared()
        // Runs after super.onCleared and drops every subscription, including the level
        // subscription.
        disposables.clear()
    }
}
