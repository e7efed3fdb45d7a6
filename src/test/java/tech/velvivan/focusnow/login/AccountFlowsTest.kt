/*
 * Robolectric tests of account flows: registering with a code, binding a phone that another
 * account already uses and merging into it, an expired session, and the headers each request
 * carries. Each test starts signed out and ends with resetApp. Robolectric does not launch the
 * next screen, so each screen is built with buildActivity from the intent the previous screen
 * started. Verification codes are read back from the server with lastCode, and registered creates
 * signed-in accounts through the API without the UI.
 */
package tech.velvivan.focusnow.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import app.di.UserSession
import app.network.client.ApiClientHolder
import app.network.api.UserAuthApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.ApiServer
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Register
import tech.velvivan.focusnow.data.entity.SendVerifyCode
import tech.velvivan.focusnow.login.activity.AddUserInfoActivity
import tech.velvivan.focusnow.login.activity.BindPhoneNumActivity
import tech.velvivan.focusnow.login.activity.MergeAccountStepOneActivity
import tech.velvivan.focusnow.login.activity.MergeAccountStepTwoActivity
import tech.velvivan.focusnow.login.activity.RegistActivity
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import testsupport.StandInServer
import testsupport.nextStarted
import testsupport.resetApp
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class AccountFlowsTest {
    private val server = StandInServer.server
    /**
     * One password is used for every account and typed into both the password and confirm fields.
     */
    private val password = "focus789"

    @Before
    fun signedOut() = UserSession.clear()

    @After
    fun tearDown() = resetApp()

    /**
     * Plain fields are ClearableEditText2 and get the text directly. Any other id is taken as a
     * password widget, whose inner EditText has id password.
     */
    private fun View.type(id: Int, text: String) = when (val v = findViewById<View>(id)) {
        is ClearableEditText2 -> v.setText(text)
        else -> v.findViewById<EditText>(R.id.password).setText(text)
    }

    /** A new account, signed in, with an empty profile. */
    private fun registered(email: String) = runBlocking {
        val api = ApiClientHolder.getInstance().createService(UserAuthApi::class.java)
        // The server has to issue a code before registering, and lastCode reads that code back.
        api.sendVerifyCode(SendVerifyCode(email, 1))
        val r = api.register(Register(email, password, server.lastCode(email)!!, "device"))
        // Each call leaves the newest account signed in, which the binding test relies on when it
        // registers two accounts in a row.
        UserSession.login(r.token, r.id)
        UserSession.saveLogin(r)
    }

    @Test
    fun registerWithACodeThenCompleteTheProfile() {
        val phone = "13700000001"
        val regist = Robolectric.buildActivity(RegistActivity::class.java).setup().get()
        val root = regist.window.decorView
        root.type(R.id.tv_phone_or_email, phone)
        root.findViewById<View>(R.id.tv_obtain_verify_code).performClick()
        // The code request is asynchronous, so the test waits until the server has issued a code
        // for this phone.
        waitUntil { server.lastCode(phone) != null }
        root.type(R.id.tv_verify_code, server.lastCode(phone)!!)
        root.type(R.id.tv_password, password)
        root.type(R.id.tv_confirm_password, password)
        root.findViewById<View>(R.id.tv_submit).performClick()
        waitUntil { regist.isFinishing }
        val next = regist.nextStarted()!!
        assertEquals(AddUserInfoActivity::class.java.name, next.component!!.className)

        // The started intent is passed on so the profile screen gets whatever extras registration
        // put in it.
        val profile = Robolectric.buildActivity(AddUserInfoActivity::class.java, next).setup().get()
        profile.findViewById<EditText>(R.id.et_nickname).setText("Mia")
        profile.findViewById<View>(R.id.tv_submit).performClick()
        waitUntil { profile.isFinishing }
        assertEquals(MainActivity::class.java.name, profile.nextStarted()!!.component!!.className)
        assertEquals("Mia", UserSession.getUserInfo()!!.nickname)
    }

    @Test
    fun bindingAPhoneInUseLeadsToMergingIntoThatAccount() {
        val phoneInUse = "13600000002"
        registered(phoneInUse)
        // The second account is the one signed in, and it tries to bind the phone the first
        // account already owns.
        registered("wei@example.org")
        val bind = Robolectric.buildActivity(BindPhoneNumActivity::class.java, Intent().putExtra("externalId", 7)).setup().get()
        val root = bind.window.decorView
        root.type(R.id.tv_phone_num, phoneInUse)
        root.findViewById<View>(R.id.tv_obtain_verify_code).performClick()
        waitUntil { server.lastCode(phoneInUse) != null }
        root.type(R.id.tv_verify_code, server.lastCode(phoneInUse)!!)
        root.type(R.id.tv_password, password)
        root.type(R.id.tv_confirm_password, password)
        root.findViewById<View>(R.id.tv_submit).performClick()
        // The test waits for a started activity rather than for the bind screen to finish.
        waitUntil { shadowOf(bind).peekNextStartedActivity() != null }
        val stepOne = bind.nextStarted()!!
        assertEquals(MergeAccountStepOneActivity::class.java.name, stepOne.component!!.className)

        val one = Robolectric.buildActivity(MergeAccountStepOneActivity::class.java, stepOne).setup().get()
        one.findViewById<View>(R.id.btn_continue).performClick()
        val stepTwo = one.nextStarted()!!
        val two = Robolectric.buildActivity(MergeAccountStepTwoActivity::class.java, stepTwo).setup().get()
        two.findViewById<View>(R.id.btn_continue).performClick()
        waitUntil { two.isFinishing }
        assertEquals(AddUserInfoActivity::class.java.name, two.nextStarted()!!.component!!.className)
        // After the merge the signed-in user is the account that owns the phone.
        assertEquals(phoneInUse, UserSession.getUserInfo()!!.phone)
    }

    @Test
    fun anExpiredSessionSendsTheUserBackToSignIn() {
        // The server does not know this token, so the profile submit is rejected as an expired
        // session.
        UserSession.login("expired", "1")
        val profile = Robolectric.buildActivity(AddUserInfoActivity::class.java).setup().get()
        profile.findViewById<EditText>(R.id.et_nickname).setText("Mia")
        profile.findViewById<View>(R.id.tv_submit).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { app.peekNextStartedActivity() != null }
        // The sign-in screen is started through the application, so it is read from the
        // application's shadow and not from the profile screen's.
        assertEquals(SignInActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(profile.isFinishing)
    }

    @Test
    fun everyCallCarriesTheClientHeadersAndSignInAlsoTheDeviceOnes() {
        registered("ana@example.org")
        runBlocking { ApiClientHolder.getInstance().createService(UserAuthApi::class.java).getUserInfo("Bearer " + UserSession.getToken()) }
        val info = server.lastHeaders("/user/info")
        // The client headers are checked on a plain user-info call.
        assertEquals("3.9.0", info["X-App-Version"]!![0])
        assertTrue(info["User-Agent"]!![0].startsWith("FocusNow/3.9.0"))
        // The device headers are absent on that call but present on registration, whose brand
        // value contains a hyphen.
        assertEquals(null, info["X-Client-Brand"])
        assertTrue(server.lastHeaders("/auth/register")["X-Client-Brand"]!![0].contains("-"))
    }
}
