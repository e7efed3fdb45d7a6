package tech.velvivan.focusnow.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.cache.entity.HomeworkTaskRecord
import app.common2.AppConfig
import app.di.LocalRecordManager
import app.di.RewardHelper
import app.elvodor.PromoteHomeFragment
import app.homework.main.HomeWorkMainFragment
import app.network.api.HomeworkApi
import app.network.api.UserAuthApi
import app.network.client.ApiClientHolder
import app.reward.dialog.IncreaseRewardDialog
import app.setting.ui.AboutMineFragment
import app.track.tag.UserDbProvider
import app.train.chain.TrainTaskPlanFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.EEG
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.ui.dialog.FirstUseRewardDialog
import tech.velvivan.focusnow.domain.model.course.EEGData
import testsupport.StandInServer
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = StandInServer.server

    @Before
    fun signedIn() {
        // This is the version the same-version test expects to cause no dialog; the newer-version
        // test replaces it with 68 and "3.9.1" before opening.
        server.setLatestVersion(67, "3.9.0", false)
        signInNewUser()
    }

    @After
    fun tearDown() = resetApp()

    /**
     * setup() drives the activity through its start-up lifecycle, so the returned controller can
     * later deliver a new intent to the same instance.
     */
    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun theFourTabsOpenAndTheItemIndexExtraSelectsOne() {
        val controller = open()
        val activity = controller.get()
        val tabs: Set<Class<*>> = setOf(TrainTaskPlanFragment::class.java, HomeWorkMainFragment::class.java, PromoteHomeFragment::class.java, AboutMineFragment::class.java)
        // The test waits until every one of the four tab fragment classes is attached, not just
        // the first page.
        waitUntil { activity.supportFragmentManager.fragments.map<Any, Class<*>> { it.javaClass }.containsAll(tabs) }
        activity.findViewById<TextView>(R.id.tv_mine).performClick()
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.pager_main).currentItem)
        // newIntent reaches the running activity, so the pager must move from page 3 to page 1
        // without a new activity.
        controller.newIntent(Intent().putExtra("ItemIndex", 1))
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.pager_main).currentItem)
    }

    /** Opens the home screen and waits until its update check has reached the server. */
    private fun openAndCheckForUpdate() {
        // The header objects are compared by identity, so any new request to the changelog counts
        // as a new check, even one with equal headers. A null before works too.
        val before = server.lastHeaders("/app/changelog.json")
        open()
        waitUntil { server.lastHeaders("/app/changelog.json") !== before }
        waitUntil { true }
    }

    /** Whether a dialog this test showed reads text (the reward dialogs of a new user show too). */
    private fun dialogShown(text: String) =
        ShadowDialog.getShownDialogs().any { it.window?.decorView?.texts()?.contains(text) == true }

    private fun updateDialogShown(version: String) = dialogShown(version)

    @Test
    fun theSameVersionOnTheServerShowsNoUpdateDialog() {
        openAndCheckForUpdate()
        // The check expects no dialog, so waiting on a condition cannot end it; the pause gives a
        // late update dialog time to appear before the assertion.
        Thread.sleep(200)
        waitUntil { true }
        assertTrue(!updateDialogShown("3.9.0"))
    }

    @Test
    fun aNewerVersionOnTheServerShowsTheUpdateDialog() {
        // The fourth argument is the text shipped with the newer version; the dialog is found by
        // the version string alone.
        server.setLatestVersion(68, "3.9.1", false, "Faster sign-in")
        openAndCheckForUpdate()
        waitUntil { updateDialogShown("3.9.1") }
    }

    @Test
    fun anInterruptedHomeworkSessionOffersToContinue() {
        val eeg = EEGData(1000L, 61000L, arrayListOf(0.5), arrayListOf(0.25), arrayListOf(42.0), arrayListOf(1000L))
        // The task row is in the database before the activity opens, and the continue dialog is
        // expected to come from it.
        runBlocking {
            UserDbProvider.getDatabase().homeworkTaskDao()
                .insertOrReplace(HomeworkTaskRecord(0, "task-1", 1000L, 1000L, "Math", "Homework", 2, false, 1500, 0L, eeg))
        }
        open()
        // The expected text is read from the app's resources, so the check follows the string
        // resource rather than a fixed literal.
        val continueText = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.continue_homework)
        waitUntil { dialogShown(continueText) }
    }

    @Test
    fun aNewUsersFirstVisitEarnsTheFirstUseReward(): Unit = runBlocking {
        val api = ApiClientHolder.getInstance().createService(UserAuthApi::class.java)
        // The user's corns are read before the visit, so the reward is detected as a rise over
        // this value rather than as a fixed amount.
        val r = api.getUserInfo(AppConfig.authorizationHeader)
        RewardHelper.lastRewardTime = 0
        open()
        waitUntil { ShadowDialog.getShownDialogs().any { it is FirstUseRewardDialog } }
        // Each poll fetches the user info again on the IO dispatcher and compares its corns with
        // the value read before the visit.
        waitUntil { runBlocking(Dispatchers.IO) { api.getUserInfo(AppConfig.authorizationHeader).corns } > r.corns }
    }

    @Test
    fun aRecordSavedWhileOfflineIsUploadedOnTheNextResume() {
        val eeg = EEG("rec-1", 1000L, 1000L, null, null, listOf(60.0, 80.0), listOf(1L, 2L), 0L, 2L)
        val now = System.currentTimeMillis()
        // With false passed, the record is expected to go to the local record queue, which the
        // next lines wait on, instead of the server.
        LocalRecordManager.saveHomeworkRecord(HomeworkRecord("rec-1", now, now, "Math", "Homework", 2, 1500, 0, eeg, 0), false)
        val queue = UserDbProvider.getDatabase().recordDao()
        val queued = { runBlocking(Dispatchers.IO) { queue.getAll() } }
        waitUntil { queued().isNotEmpty() }
        val before = server.lastHeaders("/homework/v1/record/add")
        val done = { server.lastHeaders("/homework/v1/record/add") !== before }
        // Before the activity opens, nothing may have reached the upload endpoint, so the later
        // upload is known to come from the resume.
        assertTrue(!done())
        open()
        // Success needs both the upload request and an empty queue, so the record must be sent and
        // then removed locally.
        waitUntil { done() && queued().isEmpty() }
    }

    @Test
    fun attentionRisingOverThreeDaysShowsItsTrend() {
        // A further new user is signed in here, and the server's day counter is moved for that
        // account.
        val account = signInNewUser()
        val homework = ApiClientHolder.getInstance().createService(HomeworkApi::class.java)
        for (attention in listOf(40.0, 50.0, 60.0)) {
            // Each pass moves that account one day on before adding a record, so the three
            // attention values 40, 50 and 60 fall on three separate days.
            server.passDays(account, 1)
            val now = System.currentTimeMillis()
            val eeg = EEG("rec", now, now, null, null, listOf(attention), listOf(now), now, now + 60_000L)
            runBlocking { homework.addHomeworkRecord(AppConfig.authorizationHeader, "3.9.0", HomeworkRecord("rec-$attention", now, now, "Math", "Review", 1, 60, 0, eeg, 0), "0", "0") }
        }
        open()
        waitUntil { ShadowDialog.getShownDialogs().any { it is IncreaseRewardDialog } }
        // A positive width means the curve view inside the dialog has been laid out.
        waitUntil { ShadowDialog.getShownDialogs().first { it is IncreaseRewardDialog }.findViewById<View>(R.id.curve).width > 0 }
    }
}
