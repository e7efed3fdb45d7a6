/*
 * Gives the training share screen the training result, attention scores, EEG data and plan items,
 * all read from TrainPlanRepository. Several values are cached lazily on first access, so later
 * changes in the repository do not reach them. markTrainStarted and isTrainInProgress both depend
 * on AppConfig.isSimulated, and onCleared clears the repository's result.
 */
package app.brisano

import android.util.SparseArray
import androidx.annotation.StringRes
import androidx.core.util.set
import androidx.lifecycle.ViewModel
import app.common2.AppConfig
import app.common2.getString as getString2
import app.domain.repository.TrainPlanRepository
import app.log.LogUtil
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.train.model.TrainItem
import tech.velvivan.focusnow.train.model.TrainPlan
import tech.velvivan.focusnow.train.model.TrainResult

class TrainShareViewModel(private val trainPlanRepository: TrainPlanRepository) : ViewModel() {

    @get:JvmName("trainResultValue")
    private val trainResult: TrainResult by lazy {
        // Throws on first access if the repository has no result. After that, the cached reference
        // keeps being returned.
        trainPlanRepository.trainResult!!
    }

    val isComplete: Boolean
        get() = trainPlanRepository.updateInProgress

    fun getTypeList(type: Int): List<String> {
        val resources = FocusApp.instance.resources
        // Types 1 to 3 each have their own array, 4 and 5 share one, and any other type gets an
        // empty list.
        return when (type) {
            TrainType.TYPE_MEDITATION -> resources.getStringArray(R.array.meditation_list).asList()
            TrainType.TYPE_NEURAL -> resources.getStringArray(R.array.neural_list).asList()
            TrainType.TYPE_ATTENTION -> resources.getStringArray(R.array.division_list).asList()
            // homework and daily training share one list
            4, 5 -> resources.getStringArray(R.array.homework_list).asList()
            else -> emptyList()
        }
    }

    @get:JvmName("attenScoresValue")
    private val attenScores: SparseArray<Float> by lazy {
        trainPlanRepository.attentionByLabel
    }

    fun updateAttenScores() {
        // The keys are string resource ids from the companion object.
        attenScores[HISBEST_ATTEN] = trainPlanRepository.bestAttention
        attenScores[YESTAR_ATTEN] = trainPlanRepository.lastAttention
    }

    fun getAttenScores(): SparseArray<Float> = attenScores

    fun getEegData(): EEGData? = trainPlanRepository.lastEegData

    fun getTrainPlan(): TrainPlan? = trainPlanRepository.trainPlan

    fun getTrainResult(): TrainResult = trainResult

    fun ordinalSuffix(n: Int): String {
        // Teens take "th": 12 gives 12th, and 112 gives 112th. Otherwise the last digit decides,
        // so 22 gives 22nd and 25 gives 25th.
        if (n in 4..20 || n % 100 in 11..13) {
            return "${n}th"
        }
        val suffix = when (n % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
        return "$n$suffix"
    }

    fun getActionText(): String {
        return if (isTrainInProgress()) {
            if (getTrainResult().entityType == 4)
                getString2(R.string.trian_finished)
            else
                getString2(R.string.continiue_train)
        } else
            getString2(R.string.confirm_save)
    }

    fun markTrainStarted() {
        AppConfig.isSimulated = true
        // Sets the flag that isTrainInProgress reads and points the repository at the first item
        // that is not completed.
        trainPlanRepository.currentTrainItem = getPendingItem()
    }

    fun countCompletedItems(): Int {
        // Status 2 means completed. A missing plan or item list gives 0.
        return trainPlanRepository.trainPlan?.items?.count { it.status == 2 } ?: 0
    }

    fun isTrainInProgress(): Boolean =
        !trainPlanRepository.trainingStarted && AppConfig.isSimulated

    override fun onCleared() {
        super.onCleared()
        trainPlanRepository.clearTrainResult()
    }

    private val firstPendingItem: TrainItem by lazy {
        LogUtil.log("TrainItem: ${trainPlanRepository.trainPlan?.items}")
        // Throws if the plan or its items are missing, or if every item has status 2. The item
        // found is kept, so later status changes are not seen.
        trainPlanRepository.trainPlan?.items!!.firstOrNull { item -> item.status != 2 }!!
    }

    fun getPendingItem(): TrainItem {
        return firstPendingItem
    }

    companion object {

        @StringRes
        const val TODAY_ATTEN = R.string.today_atten

        @StringRes
        const val HISBEST_ATTEN = R.string.hisbest_atten

        @StringRes
        const val YESTAR_ATTEN = R.string.yestar_atten

        const val AUTH_SHARE_IMAGE: String = "AuthShareImage"
    }
}
