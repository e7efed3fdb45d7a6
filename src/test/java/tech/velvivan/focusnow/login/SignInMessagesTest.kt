/*
 * Checks the messages the sign-in screen shows. An account string that is neither a phone number
 * nor an e-mail address draws a validation toast. A verification-code request for the server's
 * seed account must both be recorded by the server and be answered by the code-sent toast.
 */
package tech.velvivan.focusnow.login

import android.view.View
import app.di.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.server.ApiServer
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import testsupport.StandInServer
import testsupport.resetApp
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class SignInMessagesTest {
    private val server = StandInServer.server

    @After
    fun tearDown() = resetApp()

    @Test
    fun theSignInScreensMessagesSayWhatHappened() {
        // The session is cleared before the activity is built, so the screen is created without a
        // signed-in user.
        UserSession.clear()
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.findViewById<ClearableEditText2>(R.id.tv_account).setText("not an account")
        activity.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("Please enter a valid phone number or e-mail address", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.tv_login_switch).performClick()
        activity.findViewById<ClearableEditText2>(R.id.tv_account).setText(ApiServer.SEED_ACCOUNT)
        activity.findViewById<View>(R.id.tv_obtain_verify_code).performClick()
        // Both conditions must hold together, so a toast with no code stored for the seed account
        // does not pass.
        waitUntil { server.lastCode(ApiServer.SEED_ACCOUNT) != null && ShadowToast.getTextOfLatestToast() == "A verification code has been sent" }
    }
}
