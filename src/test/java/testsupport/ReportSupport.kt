package testsupport

import android.app.Activity
import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.domain.repository.TrainPlanRepository
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.uploadReport
import app.homework.viewmodel.HomeworkViewModel
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.core.IReward
import tech.velvivan.focusnow.domain.model.course.EEGData

/** A training's EEG: one attention sample a second, timestamps as the session timer gives them. */
fun eegOf(attention: List<Double>, start: Long = System.currentTimeMillis()) = EEGData(
    start, start + attention.size * 1000L, attention.map { 0.5 }, attention.map { 0.25 }, attention,
    attention.indices.map { (it + 1) * 1000L }
)

/**
 * Finishes today's next plan item the way a training ends: the app picks the item
 * (TrainPlanRepository.updateCurrentTrainItem), a session view model holds the run's [attention] (a
 * HomeworkViewModel for the homework item), and TrainReportHelper's uploadReport on this screen
 * uploads the record and shows the reward dialog, which is returned.
 */
fun Activity.finishNextItem(attention: List<Double>): Dialog {
    val repository = GlobalContext.get().get<TrainPlanRepository>()
    runBlocking { repository.refreshTrainPlan() }
    repository.updateCurrentTrainItem()
    val viewModel = if (repository.currentTrainItem!!.type == 4) {
        HomeworkViewModel(repository, GlobalContext.get().get()).apply {
            taskName = "Maths"
            taskType = "Exercises"
            elapsedMillis = attention.size * 1000L
        }
    } else {
        TrainTaskViewModel(repository)
    }
    viewModel.attentionCollector.applyServerData(eegOf(attention))
    val shown = ShadowDialog.getShownDialogs().size
    uploadReport((this as ComponentActivity).lifecycleScope, viewModel)
    // the daily homework's dialog comes after a short delay
    waitFor { ShadowDialog.getShownDialogs().drop(shown).any { it is IReward } }
    return ShadowDialog.getShownDialogs().drop(shown).last { it is IReward }
}

/** Trains a whole plan day from this screen: three trainings at [attention], then homework at [homework]. */
fun Activity.finishPlanDay(attention: List<Double>, homework: List<Double>): Dialog {
    repeat(3) { finishNextItem(attention) }
    return finishNextItem(homework)
}
