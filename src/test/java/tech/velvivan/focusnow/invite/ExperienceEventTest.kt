/*
 * Robolectric tests of the experience card on the home screen and of the treasure-hunt page it
 * opens, all run against the shared StandInServer. Before each test a new user is signed in and
 * given an active experience, and resetApp undoes this afterwards. The tests move the calendar
 * with server.passDays and add a training day with trainToday, then open tab 0 of the home screen.
 * They wait for the card before reading it, because the card is filled from the server after the
 * screen opens. The poster test needs its steps in order: the refused share has to happen before
 * the seven days are trained.
 */
package tech.velvivan.focusnow.invite

import android.content.Intent
import app.domain.repository.ActiveEventRepository
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.invite.activity.FocusExperienceFindTreasureActivity
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.ui.widget.HomeExpView
import testsupport.StandInServer
import testsupport.activateExperience
import testsupport.callBridge
import testsupport.openHome
import testsupport.openNext
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.trainToday
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class ExperienceEventTest {
    /**
     * A single server shared by every test class, which keeps its state per account, so each test
     * works on the account it signed in.
     */
    private val server = StandInServer.server
    private lateinit var account: String

    @Before
    fun activated() {
        server.setLatestVersion(67, "3.9.0", false)
        // Kept because passDays advances the calendar of one named account.
        account = signInNewUser()
        activateExperience()
    }

    @After
    fun tearDown() = resetApp()

    /**
     * findViewById can return null before the layout holds the card, so callers use a safe call or
     * wait for cardShown first.
     */
    private fun MainActivity.card() = findViewById<HomeExpView>(R.id.homeExp)

    private fun MainActivity.cardShown(): Boolean = card()?.visibility == View.VISIBLE

    @Test
    fun theTrainTabShowsTheDaysLeftAndTheAwardOfTheDaysTrained() {
        trainToday()
        val home = openHome(0)
        // The text is checked only after the card is visible, because before the server answers it
        // can still hold an empty or earlier value.
        waitUntil { home.cardShown() }
        // a first day of training reaches the positions "1 hour" and "day 1": 2 + 1 yuan
        assertEquals("距离活动结束还有7天你已获得3元", home.card().findViewById<TextView>(R.id.tv_remain_time).text.toString())
    }

    @Test
    fun anExperienceWhoseDaysRanOutHidesTheCard() {
        // Seven days is the whole length of a fresh experience, which the first test shows as 7
        // days left, so after this call no days remain.
        server.passDays(account, 7)
        val home = openHome(0)
        // The test waits on the repository's expired flag and not on the view, so the GONE check
        // follows the app having read the expiry from the server.
        waitUntil { GlobalContext.get().get<ActiveEventRepository>().dateEvent?.expired == true }
        assertEquals(View.GONE, home.card().visibility)
    }

    @Test
    fun thePosterIsSavedToTheGalleryOnlyOnceAllSevenDaysAreTrained() {
        // The home screen is opened again on each call, so the card and the page it opens show the
        // server's state at that moment.
        fun openTreasureHunt(): FocusExperienceFindTreasureActivity {
            val home = openHome(0)
            waitUntil { home.cardShown() }
            home.card().performClick()
            return home.openNext() as FocusExperienceFindTreasureActivity
        }
        // No day has been trained yet, so this first share has to be refused with the hint toast.
        openTreasureHunt().callBridge("shareScreenShoot", "")
        assertEquals("Train on all seven days of your experience to get your poster", ShadowToast.getTextOfLatestToast())

        // Each round trains and then moves to the next day, so after seven rounds each of the
        // seven days has a training on it.
        repeat(7) {
            trainToday()
            server.passDays(account, 1)
        }
        val treasureHunt = openTreasureHunt()
        treasureHunt.callBridge("shareScreenShoot", "")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // A saved poster needs two effects: a row inserted into the external images store and a
        // media-scanner broadcast so the gallery picks it up.
        assertTrue(shadowOf(treasureHunt.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }
}
