/*
 * Runs the meditation player for the "meditation-breath" relaxation course in Robolectric. Each
 * test signs in, connects the headband at attention 30 and opens the player through openPlayer,
 * which also shortens the course before launch. The tests check what the app asks of
 * FocusMusicService by draining the service Intents it started and reading each one's action and
 * file name. The three cases are a short full run ending in upload and reward, the settings popup
 * swapping the voice guide for music and muting the background, and a pause while the headband is
 * off.
 */
package tech.velvivan.focusnow.train.meditation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.network.api.TrainingApi
import app.network.client.ApiClientHolder
import app.reward.dialog.ContactGuideDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.SwitchToggle
import tech.velvivan.focusnow.core.service.FocusMusicService
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_BG_VOLUME
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_PAUSE
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_PLAY_MEDITATION
import tech.velvivan.focusnow.core.service.FocusMusicService.Companion.ACTION_STOP
import tech.velvivan.focusnow.train.activity.ChildTrainReportActivity
import tech.velvivan.focusnow.ui.dialog.RewardMediAttenDialog
import testsupport.connectHeadband
import testsupport.nextStarted
import testsupport.openCourse
import testsupport.openNext
import testsupport.releaseHeadband
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.standInHeadband
import testsupport.startCourse
import testsupport.waitFor
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class MeditationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedInWithTheHeadbandOn() {
        signInNewUser()
        // The player later shows this value as "30".
        connectHeadband(attention = 30.0)
    }

    @After
    fun tearDown() {
        releaseHeadband()
        resetApp()
    }

    /**
     * Opens the relaxation course "Calm Breathing" as a user does (Train tab → more courses → its
     * intro → start, its files preloaded from the server) and the meditation player that it launches,
     * the course cut to [seconds].
     */
    private fun openPlayer(seconds: Int = 300): Activity {
        val launcher = openCourse("meditation-breath").startCourse()
        // The current train item is replaced with a copy holding the new length before openNext
        // launches the player, so the player reads the shortened course. The !! fails if
        // startCourse left no current item.
        GlobalContext.get().get<TrainPlanRepository>().apply { currentTrainItem = currentTrainItem!!.copy(totalDuration = seconds) }
        // Launches whatever activity the course launcher started last, which is the meditation
        // player.
        return launcher.openNext()
    }

    /** What the app told FocusMusicService since the last call. */
    private fun commands(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == FocusMusicService::class.java.name }.toList()

    /** A command's action with the file it names. */
    private fun Intent.played() = getIntExtra(FocusMusicService.KEY_ACTION, 0) to getParcelableExtra<Uri>(FocusMusicService.KEY_URI)?.lastPathSegment

    /** Each action told to FocusMusicService since the last call, with the file it names. */
    private fun music() = commands().map { it.played() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aRelaxationCoursePlaysItsGuideShowsTheHeadbandAndEndsWithTheUploadAndTheReward() {
        // Three seconds, so the course ends within the waits that follow.
        val player = openPlayer(seconds = 3)
        // the service has played the track's first second
        FocusMusicService.playingTime = 0L
        waitFor { player.text(R.id.tv_attention) == "30" && player.text(R.id.tv_meditation).isNotEmpty() }
        assertEquals("Calm Breathing", player.findViewById<TextView>(R.id.tv_content).text.toString())
        // the player fills the window's width, as its layout expects
        assertEquals(player.window.decorView.width, player.findViewById<View>(R.id.course_nav_host_fragment).width)
        assertEquals("Breathe in slowly", player.text(R.id.tv_label))
        // On start the player plays the guide file -3, then sets the background volume for the
        // same file.
        assertEquals(listOf(ACTION_PLAY_MEDITATION to "meditation-breath-3.mp3", ACTION_BG_VOLUME to "meditation-breath-3.mp3"), music())

        // the course's time runs out: the music stops, the run is uploaded and its reward shows
        waitFor { ShadowDialog.getLatestDialog() is RewardMediAttenDialog }
        // Some command since then stopped the music.
        assertTrue(music().any { it.first == ACTION_STOP })
        val summary = runBlocking { ApiClientHolder.getInstance().createService(TrainingApi::class.java).getSummaryPlanRecord(AppConfig.authorizationHeader)!! }
        assertEquals(1, summary.completedCourse)
        // Leaving the reward dialog opens the report and closes the player.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_meditation).performClick()
        assertEquals(ChildTrainReportActivity::class.java.name, player.nextStarted()!!.component!!.className)
        assertTrue(player.isFinishing)
    }

    @Test
    fun theSettingsPopupSwitchesTheVoiceGuideForTheMusicAndTurnsTheBackgroundDown() {
        // The default 300 seconds keeps the course running throughout this test.
        val player = openPlayer()
        // Waits for the start-up commands and drains them, so the later commands() call holds only
        // what the popup caused.
        waitUntil { music().isNotEmpty() }
        player.findViewById<View>(R.id.btn_navbar_share_view).performClick()
        // The popup is its own window on the WindowManager rather than part of the activity's view
        // tree, so it is taken as the last view added there.
        val popup = (shadowOf(player.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.last()
        popup.findViewById<SwitchToggle>(R.id.swt_voice).performClick()
        popup.findViewById<SwitchToggle>(R.id.swt_music).performClick()
        // A touch outside the popup, as a user tapping elsewhere.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        // The condition already holds, so this just idles the main looper once to run what the
        // touch posted.
        waitUntil { true }

        // the course's music plays in place of the guide, over and over, and the background is silent
        val sent = commands()
        // First the guide file -3 is stopped, then music file -2 is played.
        assertEquals(listOf(ACTION_STOP to "meditation-breath-3.mp3", ACTION_PLAY_MEDITATION to "meditation-breath-2.mp3"),
            sent.take(2).map { it.played() })
        // The music is set to loop.
        assertTrue(sent[1].getBooleanExtra(FocusMusicService.KEY_LOOPING, false))
        assertEquals(ACTION_BG_VOLUME, sent[2].getIntExtra(FocusMusicService.KEY_ACTION, 0))
        // The default of 1 means a missing volume extra would fail this check rather than pass as
        // 0.
        assertEquals(0f, sent[2].getFloatExtra(FocusMusicService.KEY_BG_VOLUME, 1f))
        // The switches have turned off both the voice guide and the background music.
        assertFalse((player as FocusTrainCourseActivity).voiceEnable || player.musicBraveEnable)
    }

    @Test
    fun takingTheHeadbandOffPausesTheMeditationUntilItIsBackOn() {
        val player = openPlayer() as FocusTrainCourseActivity
        player.offlinePaused = true
        // Drains the start-up commands so the next check sees only what the headband change
        // caused.
        waitUntil { music().isNotEmpty() }

        standInHeadband.takeOff()
        waitUntil { ShadowDialog.getShownDialogs().any { it is ContactGuideDialog && it.isShowing } }
        // Losing contact sends nothing but a pause.
        assertEquals(listOf(ACTION_PAUSE), music().map { it.first })
        standInHeadband.putOn()
        waitFor { ShadowDialog.getShownDialogs().none { it is ContactGuideDialog && it.isShowing } }
        // Once the contact guide closes, the guide file -3 plays again and the background volume
        // is set for it.
        assertEquals(listOf(ACTION_PLAY_MEDITATION to "meditation-breath-3.mp3", ACTION_BG_VOLUME to "meditation-breath-3.mp3"), music())
    }
}
