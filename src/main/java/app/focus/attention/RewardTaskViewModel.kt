/*
 * Base for task screens that pay rewards during an attention session. Binding the session also
 * registers reward with bindHighAttentionReward, and each reward call adds the transaction's value
 * to points.
 */
package app.focus.attention

import androidx.lifecycle.viewModelScope
import app.di.RewardHelper
import app.observable.ValueHolder
import kotlinx.coroutines.launch
import timber.log.Timber

abstract class RewardTaskViewModel : AttentionSession() {
    open val inProgressState = "TRAINING_ST_IN_PROG"
    open val completedState = "TRAINING_ST_COMPL"

    override val roundDuration: Long
        get() = 0L

    val points = ValueHolder<Int>(0)

    val rewardCount = ValueHolder<Int>(0)

    override fun bindSession() {
        super.bindSession()
        scheduleReward()
    }

    /**
     * Open so subclasses can change how or whether rewards are bound.
     */
    open fun scheduleReward() {
        bindHighAttentionReward {
            reward()
        }
    }

    fun reward() {
        // Runs in viewModelScope; any failure is logged and points keeps its old value.
        viewModelScope.launch {
            try {
                val resp = RewardHelper.transaction(inProgressState)
                points.value = points.requireValue() + resp.value
            } catch (e: Throwable) {
                Timber.e(e)
            }

        }
    }

}
