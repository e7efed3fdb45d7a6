package testsupport

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.network.api.CourseApi
import app.network.api.EvaluationApi
import app.network.api.TrainingApi
import app.network.client.ApiClientHolder
import app.recycler.ItemAdapter
import app.train.chain.ChainCaseUtils
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.push.FocusTrainCourseStageActivity
import tech.velvivan.focusnow.train.activity.PreTaskDurationActivity
import tech.velvivan.focusnow.train.meditation.TrainBridgeTempActivity
import tech.velvivan.focusnow.train.model.AnswerRecord
import tech.velvivan.focusnow.train.model.TrainCourse
import tech.velvivan.focusnow.train.model.TrainingDaysWeekly
import java.time.Duration

private fun <T> api(type: Class<T>): T = ApiClientHolder.getInstance().createService(type)

/**
 * Gives the signed-in user what the evaluation screens give: the same answer ("B") to every
 * question and a plan of five days a week, made by the app version [appVersion].
 */
fun givePlan(appVersion: String = "3.9.0") = runBlocking {
    val auth = AppConfig.authorizationHeader
    val evaluation = api(EvaluationApi::class.java)
    evaluation.submitEvaluation(auth, evaluation.getQuestionList(auth).map { AnswerRecord(it.id, "B") })
    api(TrainingApi::class.java).generatePlan(auth, appVersion, TrainingDaysWeekly(null, false, 5))
}

/** Like waitUntil, and lets the main looper's clock run on, so layout passes, animations and delays happen. */
fun waitFor(done: () -> Boolean) = waitUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    done()
}

/** The row that shows [title] in one of the lists under this view, scrolled into sight; null until it is there. */
private fun View.rowTitled(title: String): View? {
    if (this is RecyclerView) {
        val position = (0 until (adapter?.itemCount ?: 0)).firstOrNull { ((adapter as? ItemAdapter<*>)?.getItemAt(it) as? TrainCourse)?.name == title }
        if (position != null) scrollToPosition(position)
    }
    if (this is TextView && text.toString() == title) {
        var row: View = this
        while (row.parent !is RecyclerView) row = row.parent as? View ?: return null
        return row
    }
    return (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).rowTitled(title) } }
}

/** Clicks the row of a list on this screen that shows [title]. */
fun Activity.clickRow(title: String) {
    waitFor { window.decorView.rowTitled(title) != null }
    window.decorView.rowTitled(title)!!.performClick()
}

/**
 * The Train tab (openHome(0)). ChainCaseUtils keeps the plan repository it first looked up, as one
 * process keeps one; since each test starts the app's Koin again, it is pointed at this test's.
 */
fun openTrainTab(): Activity {
    val kept = ChainCaseUtils::class.java.getDeclaredField("dialogRepo\$delegate").apply { isAccessible = true }.get(ChainCaseUtils)
    kept.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(kept, GlobalContext.get().get<TrainPlanRepository>())
    return openHome(0)
}

/** Clicks [viewId] in the row at [position] of this list, scrolled into sight. */
fun RecyclerView.clickItem(position: Int, viewId: Int? = null) = itemAt(position).let { row ->
    (viewId?.let { row.findViewById<View>(it) } ?: row).performClick()
}

/** The row at [position] of this list, scrolled into sight. */
fun RecyclerView.itemAt(position: Int): View {
    scrollToPosition(position)
    waitFor { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The Train tab's "More courses": the all-courses screen. */
fun openAllCourses(): Activity {
    val home = openTrainTab()
    home.findViewById<View>(R.id.tv_other_task).performClick()
    return home.openNext()
}

/**
 * Opens the course whose localIndex is [localIndex] the way a user does: Train tab → "More
 * courses" → its type's tab → its row; a course in stages opens at its first stage. Returns the
 * course intro (FocusTrainCourseActivity).
 */
fun openCourse(localIndex: String): Activity {
    val name = runBlocking {
        val auth = AppConfig.authorizationHeader
        val courses = api(CourseApi::class.java)
        (1..3).flatMap { courses.getCourseList(auth, 1, 100, it).list }
            .first { courses.getCourseDetail(auth, it.id).localIndex == localIndex }.name
    }
    val all = openAllCourses()
    all.clickRow(name)
    waitFor { shadowOf(all).peekNextStartedActivity() != null }
    val next = all.openNext()
    if (next !is FocusTrainCourseStageActivity) return next
    next.findViewById<RecyclerView>(R.id.rv).clickItem(0)
    return next.openNext()
}

/**
 * Presses the course intro's start button and goes through the screens the app shows before the
 * course (its guide video, the meditation bridge); the headband must be on (connectHeadband()), or
 * the app shows its wearing tutorials instead. Returns the screen that launched the course: its
 * nextStarted() is the intent of the game (or of the meditation player), its openNext() opens it.
 */
fun Activity.startCourse(): Activity {
    findViewById<View>(R.id.btn_start_train_meditation).performClick()
    var current = this
    while (true) {
        waitFor { shadowOf(current).peekNextStartedActivity() != null }
        val started = shadowOf(current).peekNextStartedActivity().component!!.className
        current = when (started) {
            PreTaskDurationActivity::class.java.name -> current.openNext().also { it.findViewById<View>(R.id.btn_next).performClick() }
            TrainBridgeTempActivity::class.java.name -> current.openNext()
            else -> return current
        }
    }
}
