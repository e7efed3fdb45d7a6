package tech.velvivan.focusnow.promote

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import app.common2.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.promote.activity.FocusCourseVideoActivity
import tech.velvivan.focusnow.ui.dialog.RewardDialog
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.data.entity.CourseProgress
import testsupport.StandInServer
import testsupport.addPlans
import testsupport.click
import testsupport.advance
import testsupport.connectHeadband
import testsupport.courseApi
import testsupport.openCoursesTab
import testsupport.openNext
import testsupport.releaseHeadband
import testsupport.resetApp
import testsupport.serveVideos
import testsupport.signInNewUser
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class CourseVideoTest {
    @Before
    fun signedIn() {
        StandInServer.server
        signInNewUser()
        serveVideos()
        addPlans(101)
    }

    @After
    fun tearDown() {
        // The headband is released before resetApp, so no simulated connection outlives the test.
        releaseHeadband()
        resetApp()
    }

    private val auth get() = AppConfig.authorizationHeader

    /** Home, Courses tab → the course plan 101 → its unit page → the course [name], as the system opens it. */
    private fun openCourse(name: String): ActivityController<FocusCourseVideoActivity> {
        val (home, tab) = openCoursesTab()
        tab.findViewById<View>(R.id.rv_course).click("Grade 7")
        val units = home.openNext()
        units.window.decorView.click(name)
        val intent = shadowOf(units).nextStartedActivity
        // The activity is built from the captured intent rather than taken with openNext, so the
        // test holds a controller for configuration changes and lifecycle steps.
        return Robolectric.buildActivity(FocusCourseVideoActivity::class.java, intent).setup()
    }

    /** Turns the screen as the system does after the activity asked for an orientation. */
    private fun ActivityController<FocusCourseVideoActivity>.turn(orientation: Int) {
        // The configuration is copied from the activity's current one, and only its orientation is
        // changed before delivery.
        configurationChange(Configuration(get().resources.configuration).apply { this.orientation = orientation })
    }

    private fun Activity.requested(orientation: Int) = requestedOrientation == orientation

    @Test
    fun aWatchedVideoRecordsAttentionAndProgressOnTheServerAndShowsItsReport() {
        connectHeadband(attention = 70.0)
        val video = openCourse("Positive and negative numbers")
        // The video asks for landscape first, and the test delivers that orientation itself, since
        // Robolectric does not rotate on request.
        assertTrue(video.get().requested(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
        video.turn(Configuration.ORIENTATION_LANDSCAPE)
        // The clock moves 500 ms per poll for up to 30 seconds; the video's end shows as the
        // activity asking for portrait.
        waitUntil(30_000) {
            advance(500)
            video.get().requested(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        val report = runBlocking { courseApi.getCourseReport(auth, 10111)!! }
        assertTrue(report.report.eeg.attentionData.size > 10)
        // Every sample comes from a headband fixed at 70, so the average must be 70 within 0.01,
        // over more than ten samples.
        assertEquals(70.0, report.report.eeg.attentionData.average(), 0.01)
        // the alpha series follows the headband's brain waves
        assertTrue(report.report.eeg.alphaData!!.distinct().size > 1)
        // A video watched to its end counts the course as completed once.
        assertEquals(1, report.numberCompleted)
        video.turn(Configuration.ORIENTATION_PORTRAIT)
        waitUntil {
            advance()
            video.get().findViewById<View>(R.id.vp).texts().contains("Well done! You finished Positive and negative numbers")
        }
    }

    @Test
    fun thePracticeAfterACourseIsCheckedByTheServerAndEndsWithTheReward() {
        // Progress 30 is the value these tests use for a finished course, so the question entry is
        // available without playing the video.
        runBlocking { courseApi.updateCourseProgress(auth, CourseProgress(10111, 30)) }
        val video = openCourse("Positive and negative numbers").get()
        video.findViewById<View>(R.id.tv_question).performClick()
        video.window.decorView.click(video.getString(R.string.promote2_go_answer))
        val practice = video.openNext()
        // Each of the two answers is chosen, confirmed with the continue button and then moved on
        // with the go button.
        for (option in listOf("-2", "1/5")) {
            practice.window.decorView.click(option)
            practice.findViewById<View>(R.id.btn_continue).performClick()
            practice.window.decorView.click(practice.getString(R.string.go))
        }
        waitUntil { advance(); ShadowDialog.getLatestDialog() is RewardDialog }
        val reward = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        assertTrue(reward.containsAll(listOf("Positive and negative numbers", practice.getString(R.string.reward_done_coin, 5))))
        val report = runBlocking { courseApi.getCourseReport(auth, 10111)!! }
        // Two questions were answered, so 0.5 means one of them counted as correct.
        assertEquals(0.5f, report.correctRate)
    }

    @Test
    fun backOnAFinishedCourseTurnsToItsReportInsteadOfLeaving() {
        runBlocking { courseApi.updateCourseProgress(auth, CourseProgress(10111, 30)) }
        val video = openCourse("Positive and negative numbers")
        video.turn(Configuration.ORIENTATION_LANDSCAPE)
        video.get().onBackPressed()
        // On a finished course, back keeps the activity open and asks for portrait, so the report
        // can be shown.
        assertTrue(!video.get().isFinishing && video.get().requested(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
    }

    @Test
    fun aVideoLeftBeforeItsEndKeepsItsProgressAndAttentionAndShowsItsNotificationWhilePaused() {
        connectHeadband(attention = 40.0)
        val video = openCourse("The number line")
        video.turn(Configuration.ORIENTATION_LANDSCAPE)
        // Ten seconds of playback give the progress that the last check expects between 5 and 20.
        advance(10_000)
        val notifications = shadowOf(video.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        video.pause()
        // Pausing posts exactly one notification, titled with the pause hint string.
        assertEquals(video.get().getString(R.string.course_pause_hint), shadowOf(notifications.allNotifications.single()).contentTitle)
        video.resume()
        assertTrue(notifications.allNotifications.isEmpty())
        val like = video.get().findViewById<View>(R.id.iv_like)
        like.performClick()
        // A tap on like must put exactly course 10112 in the server's liked list; a second tap
        // must empty it and leave the button unselected.
        waitUntil { runBlocking { courseApi.listLikedCourses(auth)!! }.map { it.course.id } == listOf(10112) }
        like.performClick()
        waitUntil { runBlocking { courseApi.listLikedCourses(auth)!! }.isEmpty() }
        assertTrue(!like.isSelected)
        video.get().onBackPressed()
        assertTrue(video.get().isFinishing)
        // The activity is taken through pause, stop and destroy before the report is read, so the
        // attention data is expected to have been saved on the way out.
        video.pause().stop().destroy()
        waitUntil { runBlocking { courseApi.getCourseReport(auth, 10112)!! }.report.eeg.attentionData.isNotEmpty() }
        val watched = runBlocking { courseApi.listHistory(auth)!! }.single().status
        // The single history entry keeps its partial progress: a time in 5..20 and a percent below
        // 1.
        assertTrue(watched.progressTime in 5..20 && watched.progressPercent < 1f)
    }
}
