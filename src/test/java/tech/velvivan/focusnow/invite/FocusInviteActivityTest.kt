/*
 * Robolectric tests of entering an invitation code, reached through the Mine tab, then Settings,
 * then the invite-code row. enterCode walks that path, submits the code and returns the invite
 * screen. It also keeps the home activity in a field so a test can later check the card on that
 * same home screen. A valid code is checked three ways: in the invite screen's text, through a
 * direct ShareApi call and on the home card. For a wrong code the test checks the dialog, the
 * server's toast and that the entry stays open.
 */
package tech.velvivan.focusnow.invite

import android.view.View
import android.widget.TextView
import app.network.api.ShareApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.invite.activity.FocusExperienceFindTreasureActivity
import tech.velvivan.focusnow.invite.activity.FocusInviteActivity
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import tech.velvivan.focusnow.ui.widget.HomeExpView
import testsupport.StandInServer
import testsupport.openHome
import testsupport.openNext
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class FocusInviteActivityTest {
    private val server = StandInServer.server

    @Before
    fun signedIn() {
        server.setLatestVersion(67, "3.9.0", false)
        signInNewUser()
    }

    @After
    fun tearDown() = resetApp()

    /** The home screen the code is entered from. */
    private lateinit var home: MainActivity

    /** Mine tab, Settings, the invite-code row: a user without an experience gets the code entry. */
    private fun enterCode(code: String): FocusInviteActivity {
        // Tab index 3 is the Mine tab named in the comment above.
        home = openHome(3)
        // The tab's views are built after the screen opens, so the settings row may be absent at
        // first.
        waitUntil { home.findViewById<View>(R.id.tv_setting) != null }
        home.findViewById<View>(R.id.tv_setting).performClick()
        val settings = home.openNext()
        waitUntil { settings.findViewById<View>(R.id.setting_invite_code) != null }
        settings.findViewById<View>(R.id.setting_invite_code).performClick()
        val invite = settings.openNext() as FocusInviteActivity
        invite.findViewById<ClearableEditText2>(R.id.et_verify_code).setText(code)
        invite.findViewById<View>(R.id.tv_confirm_code).performClick()
        return invite
    }

    @Test
    fun aValidCodeActivatesTheExperienceAndOpensTheTreasureHunt() {
        val invite = enterCode("FOCUS7DAYS")
        waitUntil { invite.findViewById<TextView>(R.id.tv_invite_code) != null }
        assertEquals("Invitation code FOCUS7DAYS is linked to your account", invite.findViewById<TextView>(R.id.tv_invite_code).text.toString())
        // The test asks the server through the app's own API client, so the stored code is checked
        // apart from anything the screen shows.
        val event = runBlocking { ApiClientHolder.getInstance().createService(ShareApi::class.java).getStage() }
        assertEquals("FOCUS7DAYS", event.activeCode)
        // the open home screen's Train tab shows the experience's card, with the server's stage and days
        val card = home.findViewById<HomeExpView>(R.id.homeExp)
        // This is the home screen opened in enterCode, never reopened, so the card has to update
        // on its own once the code is linked.
        waitUntil { card.visibility == View.VISIBLE }
        // Nothing has been trained yet, so the award is 0, where ExperienceEventTest shows 3 after
        // one trained day.
        assertEquals("距离活动结束还有7天你已获得0元", card.findViewById<TextView>(R.id.tv_remain_time).text.toString())
        invite.findViewById<View>(R.id.tv_start_experience).performClick()
        assertTrue(invite.openNext() is FocusExperienceFindTreasureActivity)
    }

    @Test
    fun aWrongCodeShowsTheServersErrorAndKeepsTheEntry() {
        val invite = enterCode("NOSUCHCODE")
        // The dialog text is found by searching its whole view tree, and the test waits until it
        // appears because the server answers asynchronously.
        waitUntil { ShadowDialog.getShownDialogs().any { it.window!!.decorView.texts().contains("This invitation code is not valid") } }
        // The toast carries a different text from the dialog, the message the server returned.
        assertEquals("This invitation code does not exist", ShadowToast.getTextOfLatestToast())
        // The entry group stays visible, so the user can type another code.
        assertEquals(View.VISIBLE, invite.findViewById<View>(R.id.group_experience).visibility)
    }
}
