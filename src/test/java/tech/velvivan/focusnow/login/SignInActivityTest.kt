/*
 * Robolectric tests of the sign-in screen: that it is the launcher, password sign-in with both
 * seeded accounts, a wrong password, sign-in with an SMS code, and a session kept from before.
 * signIn builds a fresh screen, fills in account and password, and submits. Successful tests wait
 * for the screen to finish and then check that a token was stored. Each test starts signed out and
 * ends with resetApp.
 */
package tech.velvivan.focusnow.login

import android.widget.EditText
import app.di.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.server.ApiServer
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.login.activity.AddUserInfoActivity
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import testsupport.StandInServer
import testsupport.nextStarted
import testsupport.resetApp
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    private val server = StandInServer.server

    @Before
    fun signedOut() = UserSession.clear()

    @After
    fun tearDown() = resetApp()

    private fun signIn(account: String, password: String): SignInActivity {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.findViewById<ClearableEditText2>(R.id.tv_account).setText(account)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<android.view.View>(R.id.tv_submit).performClick()
        return activity
    }

    @Test
    fun launcherIsSignIn() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the app's manifest, so this checks which activity is
        // declared as the launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SignInActivity::class.java.name, launch.component!!.className)
    }

    @Test
    fun passwordSignInKeepsTheSessionAndOpensHome() {
        val activity = signIn(ApiServer.SEED_ACCOUNT, ApiServer.SEED_PASSWORD)
        waitUntil { activity.isFinishing }
        assertTrue(UserSession.getToken().isNotEmpty())
        assertEquals(MainActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }

    @Test
    fun saltedAccountSignsInWithTheKeyHash() {
        // The second seeded account is signed in the same way, and only a stored token is
        // required.
        val activity = signIn(ApiServer.SALTED_ACCOUNT, ApiServer.SALTED_PASSWORD)
        waitUntil { activity.isFinishing }
        assertTrue(UserSession.getToken().isNotEmpty())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = signIn(ApiServer.SEED_ACCOUNT, "wrong-password")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast())
        // A failed sign-in has to leave no token behind and keep the screen open for another try.
        assertTrue(UserSession.getToken().isEmpty() && !activity.isFinishing)
    }

    @Test
    fun smsCodeSignIn() {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // This switches the screen to code sign-in, so the same submit button sends the code
        // instead of a password.
        activity.findViewById<android.view.View>(R.id.tv_login_switch).performClick()
        activity.findViewById<ClearableEditText2>(R.id.tv_account).setText(ApiServer.SEED_ACCOUNT)
        activity.findViewById<android.view.View>(R.id.tv_obtain_verify_code).performClick()
        // another test may have left an older code for this account: wait for the app to hear of the new one
        waitUntil { ShadowToast.getTextOfLatestToast() == "A verification code has been sent" }
        activity.findViewById<ClearableEditText2>(R.id.tv_verify_code).setText(server.lastCode(ApiServer.SEED_ACCOUNT)!!)
        activity.findViewById<android.view.View>(R.id.tv_submit).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(UserSession.getToken().isNotEmpty())
    }

    @Test
    fun aKeptSessionGoesStraightOnAndAnIncompleteProfileIsFilledFirst() {
        // The session exists before the screen is created, so the screen decides during setup and
        // finishes without any wait.
        UserSession.login("kept-token", "42")
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        // This account has no completed profile, so the kept session leads to the profile screen
        // instead of home.
        assertEquals(AddUserInfoActivity::class.java.name, activity.nextStarted()!!.component!!.className)
    }
}
