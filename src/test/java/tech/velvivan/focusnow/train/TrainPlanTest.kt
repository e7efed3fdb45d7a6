/*
 * Exercises the Train tab's daily plan against the server behind ApiClientHolder: getting a plan
 * through the evaluation, moving from task to task, the homework task and the end-of-day reward,
 * and the upgrade offer for plans made by other app versions. The helpers wait until the tab's
 * views show the repository's plan. They finish a task by uploading a record for currentTrainItem
 * and reloading the plan, and they read today's plan straight from TrainingApi to check what the
 * server holds. Only tearDown is shared: each test signs in itself, and every test after the first
 * is given a plan with givePlan.
 */
package tech.velvivan.focusnow.train

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.network.api.TrainingApi
import app.network.client.ApiClientHolder
import app.reward.dialog.UpgradeTrainingDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.model.newTrainRecord
import tech.velvivan.focusnow.ui.dialog.UnlockAnimalDialog
import tech.velvivan.focusnow.ui.widget.TrainTaskView
import testsupport.givePlan
import testsupport.nextStarted
import testsupport.clickItem
import testsupport.openTrainTab
import testsupport.openNext
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class TrainPlanTest {
    @After
    fun tearDown() = resetApp()

    /**
     * This is a getter, so Koin is asked at each use and the test always reaches the repository
     * the current app setup registered.
     */
    private val repository get() = GlobalContext.get().get<TrainPlanRepository>()

    /** The Train tab once it shows today's tasks of the plan. */
    private fun openPlan() = openTrainTab().also { home ->
        waitFor { home.findViewById<TextView>(R.id.tv_title_1th).text.toString() == repository.trainPlan?.items?.get(0)?.name }
    }

    /** The Train tab once it shows today's tasks, and its second load of the plan (its preloading view model's) has had time to arrive. */
    private fun openSettledPlan() = openPlan().also { repeat(20) { waitFor { true } } }

    /** Today's plan as the server has it. */
    private fun todayPlan() = runBlocking {
        // The plan is fetched through TrainingApi rather than the repository, so it reflects the
        // server's state, not what the tab loaded; the "3.9.0" sent is the version later compared
        // in the upgrade test.
        ApiClientHolder.getInstance().createService(TrainingApi::class.java).getTodayPlan(AppConfig.authorizationHeader, "3.9.0")!!
    }

    /** Finishes the plan's current task as a game and its report do: its record, naming the plan item, is uploaded and the plan reloaded. */
    private fun finishCurrentTask() = runBlocking {
        val item = repository.currentTrainItem!!
        val eeg = EEGData(1000L, 61000L, arrayListOf(0.5), arrayListOf(0.25), arrayListOf(60.0, 70.0), arrayListOf(1000L, 2000L))
        // The record names the current item's id and its full totalDuration, with trainingStarted
        // false, so the server can mark that plan item finished.
        repository.uploadTrainRecord(newTrainRecord(item.id, item.totalDuration, 10, 0, eeg, false, null, null, 0))
        // the training report then reloads the plan
        repository.refreshTrainPlan()
    }

    @Test
    fun aNewUserGetsAPlanForTheirWeakestAbilityThroughTheEvaluation() {
        signInNewUser()
        val home = openTrainTab()
        // With no plan yet, the tab offers tv_get_plan, and that leads into the evaluation.
        home.findViewById<View>(R.id.tv_get_plan).performClick()
        val evaluation = home.openNext() as FocusEvaluationActivity
        val start = evaluation.findViewById<TextView>(R.id.tv_start_evaluate)
        // Start is enabled only once the evaluation is ready, so clicking it earlier would do
        // nothing.
        waitFor { start.isEnabled }
        start.performClick()
        // every answer is the best one but for the third question (selective attention)
        for (question in evaluation.questionList.indices) {
            // Each answer moves to the next question after the click, so the loop waits until the
            // list exists and getCurrentQuestId reaches this index.
            waitFor { evaluation.findViewById<RecyclerView>(R.id.rv_evaluate_duration_list) != null && evaluation.getCurrentQuestId() == question }
            evaluation.findViewById<RecyclerView>(R.id.rv_evaluate_duration_list).clickItem(if (question == 2) 3 else 0, R.id.tv_evaluate_item)
            evaluation.findViewById<View>(R.id.btn_start_evaluate).performClick()
            waitFor { true }
        }
        waitFor { evaluation.findViewById<TextView>(R.id.tv_evaluate_result_desc)?.text?.contains("selective attention") == true }
        evaluation.findViewById<View>(R.id.tv_next_step).performClick()
        // The plan summary is ready once its day count begins with "21"; the first next step only
        // moves from the result to this summary.
        waitFor { evaluation.findViewById<TextView>(R.id.tv_evaluate_plan_day_count)?.text?.startsWith("21") == true }
        evaluation.findViewById<View>(R.id.tv_next_step).performClick()
        waitFor { evaluation.isFinishing }

        val planned = openPlan()
        // The third task title confirms the plan was built around the weak ability picked in the
        // answers.
        assertEquals("Colour Hunt", planned.findViewById<TextView>(R.id.tv_title_3th).text.toString())
    }

    @Test
    fun theNextTaskOpensItsCourseAndAFinishedTaskShowsAsDone() {
        signInNewUser()
        givePlan()
        var home = openPlan()
        home.findViewById<View>(R.id.tv_training_ent).performClick()
        assertTrue(home.openNext() is FocusTrainCourseActivity)
        // The first task of a given plan is a type 1 course.
        assertEquals(1, repository.currentTrainItem!!.type)
        finishCurrentTask()

        home = openPlan()
        val tasks = home.findViewById<TrainTaskView>(R.id.train_task)
        // the tab shows the plan it had until its new load of the plan arrives
        waitFor { tasks.isFirstCompleted }
        assertTrue(!tasks.isSecondCompleted)
        // On the server, the finished first item has status 2 and the other three are still 0.
        assertEquals(listOf(2, 0, 0, 0), todayPlan().items!!.map { it.status })
        home.findViewById<View>(R.id.tv_training_ent).performClick()
        assertTrue(home.openNext() is FocusTrainCourseActivity)
        // The training button now moves on to the second item, a type 2 course.
        assertEquals(2, repository.currentTrainItem!!.type)
    }

    @Test
    fun theLastTaskIsHomeworkAndAFinishedDaySaysAllIsDoneAndWinsAFriend() {
        signInNewUser()
        givePlan()
        val home = openSettledPlan()
        repeat(3) {
            // Each round moves currentTrainItem to the next unfinished item and then finishes it;
            // after three rounds only the fourth, homework, is left.
            repository.updateCurrentTrainItem()
            finishCurrentTask()
        }
        // the card of the next task starts it, as the training button does
        home.findViewById<View>(R.id.cs_task_4th).performClick()
        // nextStarted takes the intent off the queue, so the training button's launch below is
        // checked on its own.
        assertEquals(HomeWorkSettingActivity::class.java.name, home.nextStarted()!!.component!!.className)
        home.findViewById<View>(R.id.tv_training_ent).performClick()
        assertEquals(HomeWorkSettingActivity::class.java.name, home.nextStarted()!!.component!!.className)
        finishCurrentTask()
        // The repository's update flag is awaited before the button is pressed, so the all-done
        // toast reflects the day's finished state.
        waitFor { repository.updateInProgress }
        home.findViewById<View>(R.id.tv_training_ent).performClick()
        assertTrue(ShadowToast.showedToast(home.getString(R.string.toast_alltask_done_today)))
        // the finished day wins a friend, shown once when the tab opens again
        openSettledPlan()
        waitFor { ShadowDialog.getShownDialogs().any { it is UnlockAnimalDialog } }
        // The reward dialog's subtitle names the friend won, "Fox" for this plan.
        assertEquals("Fox", ShadowDialog.getShownDialogs().first { it is UnlockAnimalDialog }.findViewById<TextView>(R.id.tv_sub_title).text.toString())
    }

    @Test
    fun aPlanMadeByAnOlderAppOffersTheUpgradeWhichReEvaluates() {
        signInNewUser()
        // A plan recorded by version 3.2.5 is older than 3.9.0, so starting a task offers the
        // upgrade dialog rather than a course.
        givePlan(appVersion = "3.2.5")
        val home = openPlan()
        home.findViewById<View>(R.id.tv_training_ent).performClick()
        waitFor { ShadowDialog.getShownDialogs().any { it is UpgradeTrainingDialog } }
        ShadowDialog.getShownDialogs().first { it is UpgradeTrainingDialog }.findViewById<View>(R.id.tv_confirm).performClick()
        val evaluation = home.openNext() as FocusEvaluationActivity
        // isNextPlant marks this evaluation as one that replaces the existing plan rather than
        // creating a first one.
        assertTrue(evaluation.isNextPlant)
        // every answer was the same, so the first ability leads the review
        waitFor { evaluation.findViewById<TextView>(R.id.tv_evaluate_result_desc)?.text?.contains("sustained attention") == true }
        evaluation.findViewById<View>(R.id.tv_next_step).performClick()
        waitFor { evaluation.findViewById<TextView>(R.id.tv_evaluate_plan_day_count) != null }
        evaluation.findViewById<View>(R.id.tv_next_step).performClick()
        waitFor { evaluation.isFinishing }
        // The replaced plan on the server now records the running app's version, 3.9.0.
        assertEquals("3.9.0", todayPlan().appVersion)
    }

    @Test
    fun aPlanMadeByANewerAppWithAShorterVersionOffersNoUpgrade() {
        signInNewUser()
        // "4.0" has two parts against 3.9.0's three, yet it is the higher version; start goes
        // straight to the course with no upgrade dialog.
        givePlan(appVersion = "4.0")
        val home = openPlan()
        home.findViewById<View>(R.id.tv_training_ent).performClick()
        assertTrue(home.openNext() is FocusTrainCourseActivity)
    }
}
