/*
 * Drives the personal-info and settings screens against StandInServer's server: each test signs in
 * a new user, opens a screen through testsupport, acts through taps, typed text, dialogs and
 * answered activity results, then checks the server's copy of the user, the local UserSession, or
 * both. type, dialogWith and latestDialog locate the fields and dialogs; answer plays the camera,
 * album or crop; croppedPicture writes the crop's output, so uploads can be compared byte for byte
 * with get. Checks that wait on network work poll with waitUntil, and resetApp clears the app
 * after each test.
 */
package tech.velvivan.focusnow.setting

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.ImageStorage
import app.common2.AppConfig
import app.common2.maskMiddle
import app.di.UserSession
import app.network.api.AccountLinkApi
import app.network.client.ApiClientHolder
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.WechatLogin
import tech.velvivan.focusnow.login.activity.AccountLogoutActivity
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.main.UserAgreementActivity
import tech.velvivan.focusnow.setting.ui.activity.GeneralQuestionDetailActivity
import tech.velvivan.focusnow.setting.ui.activity.UserSettingActivity
import tech.velvivan.focusnow.setting.ui.fragment.SettingAboutFragment
import tech.velvivan.focusnow.setting.ui.fragment.SettingBindedPhoneFragment
import tech.velvivan.focusnow.setting.ui.fragment.SettingModifyNameFragment
import tech.velvivan.focusnow.setting.ui.fragment.SettingModifyPhoneFragment
import tech.velvivan.focusnow.setting.ui.fragment.SettingPersonalFragment
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import testsupport.StandInServer
import testsupport.openMine
import testsupport.nextStarted
import testsupport.openNext
import testsupport.openSettings
import testsupport.page
import testsupport.resetApp
import testsupport.serverUserInfo
import testsupport.signInNewPhoneUser
import testsupport.signInNewUser
import testsupport.tap
import testsupport.texts
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = StandInServer.server

    @After
    fun tearDown() = resetApp()

    /**
     * A ClearableEditText2 takes the text itself; any other view is treated as a container whose
     * inner EditText with id password gets it.
     */
    private fun Activity.type(id: Int, text: String) = when (val v = findViewById<View>(id)) {
        is ClearableEditText2 -> v.setText(text)
        else -> v.findViewById<EditText>(R.id.password).setText(text)
    }

    /**
     * The decor view of the dialog shown last; used where no other dialog can appear in between.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The latest shown dialog holding the view [id]: the Train tab behind may show its own dialogs meanwhile. */
    private fun dialogWith(id: Int) = ShadowDialog.getShownDialogs().last { it.window!!.decorView.findViewById<View>(id) != null }.window!!.decorView

    /** The personal-info screen, opened from the avatar on the Mine tab. */
    private fun openPersonalInfo(): UserSettingActivity {
        val home = openMine()
        home.findViewById<View>(R.id.iv_avatar).performClick()
        return home.openNext() as UserSettingActivity
    }

    /** Answers the activity that [activity] started last for a result, as the camera, album or crop would. */
    private fun answer(activity: Activity, data: Intent?) {
        // Takes and removes the oldest pending start for a result, so calls answer those starts in
        // the order they were made.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        waitUntil { true }
    }

    /** The crop's picture, written where the crop was asked to put it. */
    private fun croppedPicture(): ByteArray {
        val file = File(ImageStorage.headPicPath)
        FileOutputStream(file).use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return file.readBytes()
    }

    /**
     * Reads the whole body of the URL, so a missing page fails the test with an exception.
     */
    private fun get(url: String) = URL(url).readBytes()

    @Test
    fun aNameIsSavedAndABlankOneRefused() {
        signInNewUser()
        val settings = openPersonalInfo()
        settings.tap(R.id.personal_name)
        assertTrue(settings.page is SettingModifyNameFragment)
        val confirm = settings.findViewById<TextView>(R.id.btn_navbar_text)
        // A single space counts as blank and keeps confirm disabled.
        settings.type(R.id.tv_username, " ")
        assertFalse(confirm.isEnabled)
        settings.type(R.id.tv_username, "Mia")
        assertTrue(confirm.isEnabled)
        settings.tap(R.id.btn_navbar_text)
        // The name must reach both the server and the local session.
        waitUntil { serverUserInfo().nickname == "Mia" && UserSession.nickname == "Mia" }
    }

    @Test
    fun theGradeAndBirthdayPickersSaveTheirChoice() {
        signInNewUser()
        val settings = openPersonalInfo()
        assertTrue(settings.page is SettingPersonalFragment)
        settings.tap(R.id.personal_grade)
        // Confirming without moving the picker saves its initial selection, which the server then
        // reports as grade 4.
        dialogWith(R.id.tv_confirm).findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil { serverUserInfo().grade == 4 }
        settings.tap(R.id.personal_birth_year)
        dialogWith(R.id.tv_confirm).findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil { serverUserInfo().birthYear == 1993 }
        // The birthday row shows the saved year as "1993/1/1".
        waitUntil { settings.findViewById<TextView>(R.id.tv_personal_birth_year).text.toString() == "1993/1/1" }
    }

    @Test
    fun choosingOnlyAGenderKeepsTheGradeTheUserHas() {
        signInNewUser()
        val settings = openPersonalInfo()
        settings.tap(R.id.personal_gender)
        dialogWith(R.id.tv_confirm).findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil { serverUserInfo().gender == 0 }
        // Only the gender is confirmed, and the grade must remain 0 afterwards.
        assertEquals(0, serverUserInfo().grade)
    }

    @Test
    fun anAlbumPhotoIsCroppedAndUploadedAsTheAvatar() {
        signInNewUser()
        val settings = openPersonalInfo()
        settings.tap(R.id.container_avatar)
        latestDialog().findViewById<View>(R.id.btn_photo).performClick()
        // Lets the photo button's choice start the album before it is answered.
        waitUntil { true }
        // The first answer is the album's, carrying a content Uri; the crop that follows is
        // answered with an empty intent after its file is written.
        answer(settings, Intent().setData(Uri.parse("content://media/external/images/media/1")))
        val picture = croppedPicture()
        answer(settings, Intent())
        waitUntil { UserSession.avatar != null }
        assertEquals(UserSession.avatar, serverUserInfo().avatar)
        assertArrayEquals(picture, get(UserSession.avatar!!))
    }

    @Test
    fun aNewPhoneIsBoundWithTheCodeSentToIt() {
        val phone = signInNewPhoneUser()
        val settings = openSettings()
        settings.tap(R.id.setting_safe)
        assertEquals(maskMiddle(phone), settings.findViewById<TextView>(R.id.tv_phone_num).text.toString())
        settings.tap(R.id.setting_bind_phone)
        // the page keeps its change button hidden; the test presses it all the same
        settings.page.requireView().findViewById<View>(R.id.btn_confirm_change).performClick()
        waitUntil { settings.page is SettingModifyPhoneFragment }
        // Replaces the first three digits with "135" and keeps the rest, so the number keeps its
        // length.
        val newPhone = "135" + phone.substring(3)
        settings.type(R.id.tv_phone_num, newPhone)
        settings.tap(R.id.tv_obtain_verify_code)
        // The code is read from the server only once it has sent one to the new number.
        waitUntil { server.lastCode(newPhone) != null }
        settings.type(R.id.tv_verify_code, server.lastCode(newPhone)!!)
        // Dialogs already shown are counted, so that only those opened by the change are checked
        // below.
        val shown = ShadowDialog.getShownDialogs().size
        settings.tap(R.id.btn_confirm_change)
        waitUntil { settings.page is SettingBindedPhoneFragment }
        // the change showed the loading dialog while it ran, and took it away after
        assertEquals(listOf(false), ShadowDialog.getShownDialogs().drop(shown).filterIsInstance<ProgressDialog>().map { it.isShowing })
        assertEquals(newPhone, serverUserInfo().phone)
        assertEquals(maskMiddle(newPhone), settings.findViewById<TextView>(R.id.tv_phone_num).text.toString())
    }

    @Test
    fun aDigitsOnlyOrWrongOldPasswordIsRefusedAndANewOneSignsInNextTime() {
        val phone = signInNewPhoneUser()
        val settings = openSettings()
        settings.tap(R.id.setting_safe)
        settings.tap(R.id.setting_change_password)
        // "12345678" is all digits and is refused with the all-number hint on the spot.
        settings.type(R.id.et_old_password, "focus789")
        settings.type(R.id.et_new_password, "12345678")
        settings.tap(R.id.btn_confirm_change)
        assertEquals(settings.getString(R.string.password_all_number_hint), ShadowToast.getTextOfLatestToast())
        Thread.sleep(250)
        settings.type(R.id.et_old_password, "wrong999")
        settings.type(R.id.et_new_password, "newpass123")
        settings.tap(R.id.btn_confirm_change)
        // A wrong old password gets the server's message, and the session keeps its token.
        waitUntil { ShadowToast.getTextOfLatestToast() == "The old password is wrong" }
        assertTrue(UserSession.getToken().isNotEmpty())
        Thread.sleep(250)
        // Only the old password is retyped; the new field still holds "newpass123" from the
        // previous try.
        settings.type(R.id.et_old_password, "focus789")
        settings.tap(R.id.btn_confirm_change)
        waitUntil { UserSession.getToken().isEmpty() }
        // Idles the main looper one second so that the move to sign-in posted after the change
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(SignInActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(settings.isFinishing)

        // A new sign-in screen is built and signs in with the new password, ending with the screen
        // finishing and a token stored.
        val signIn = org.robolectric.Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        signIn.findViewById<ClearableEditText2>(R.id.tv_account).setText(phone)
        signIn.findViewById<EditText>(R.id.password).setText("newpass123")
        signIn.tap(R.id.tv_submit)
        waitUntil { signIn.isFinishing && UserSession.getToken().isNotEmpty() }
    }

    @Test
    fun switchingWeChatOffUnlinksIt() {
        signInNewUser()
        ApiClientHolder.getInstance().createService(AccountLinkApi::class.java)
            .linkWechat(AppConfig.userToken, WechatLogin("wechat-code")).blockingFirst()
        UserSession.setUserInfo(serverUserInfo())
        val settings = openSettings()
        settings.tap(R.id.setting_bind_social)
        settings.tap(R.id.tb_wechat)
        latestDialog().findViewById<View>(R.id.unbind_wechat_left).performClick()
        // Both the server's and the session's external lists must end up null or empty.
        waitUntil { serverUserInfo().externalList.isNullOrEmpty() && UserSession.getUserInfo()!!.externalList.isNullOrEmpty() }
    }

    @Test
    fun theLegalPagesAreServedByTheServer() {
        signInNewUser()
        val settings = openSettings()
        for ((row, title) in listOf(R.id.setting_service_statement to "User agreement", R.id.setting_privacy_statement to "Privacy policy",
            R.id.setting_child_statement to "Children's privacy policy")) {
            settings.tap(row)
            val page = settings.openNext()
            assertTrue(page is UserAgreementActivity)
            val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            assertTrue(url.startsWith(server.baseUrl()))
            // Each page's URL must point at the server and return a heading carrying that row's
            // title.
            assertTrue(String(get(url)).contains("<h1>$title</h1>"))
        }
    }

    @Test
    fun aQuestionOfTheFaqOpensItsAnswer() {
        signInNewUser()
        val settings = openSettings()
        settings.tap(R.id.setting_common_question)
        val list = settings.findViewById<RecyclerView>(R.id.list_general_questions)
        waitUntil { list.childCount > 0 }
        // The second question (index 1) must open the answer screen with the title_2 and answer_2
        // strings.
        list.getChildAt(1).performClick()
        val answer = settings.openNext()
        assertTrue(answer is GeneralQuestionDetailActivity)
        val texts = answer.window.decorView.texts()
        assertTrue(texts.contains(answer.getString(R.string.focus_general_question_title_2)))
        assertTrue(texts.contains(answer.getString(R.string.focus_general_question_answer_2)))
    }

    @Test
    fun feedbackWithAScreenshotGetsAReceiptAndEmptyTextIsRefused() {
        signInNewUser()
        val settings = openSettings()
        settings.tap(R.id.setting_feedback)
        val send = settings.findViewById<View>(R.id.btn_feedback_upload)
        // Send stays disabled until the text field holds something.
        assertFalse(send.isEnabled)
        settings.findViewById<EditText>(R.id.et_feedback_edit).setText("The report takes long to open")
        assertTrue(send.isEnabled)
        settings.tap(R.id.iv_upload_img)
        latestDialog().findViewById<View>(R.id.btn_photo).performClick()
        answer(settings, Intent().setData(Uri.parse("content://media/external/images/media/1")))
        croppedPicture()
        answer(settings, Intent())
        settings.tap(R.id.btn_feedback_upload)
        // The receipt dialog shows text such as "Feedback no. FB" followed by digits; the space is
        // optional.
        waitUntil { latestDialog().texts().any { it.matches(Regex("Feedback no\\.\\s?FB\\d+")) } }
        // The submission, screenshot included, reached the server as a multipart form.
        assertTrue(server.lastHeaders("/user/feedback/submit")!!["Content-Type"]!![0].startsWith("multipart/form-data"))
    }

    @Test
    fun aboutShowsTheInstalledVersion() {
        signInNewUser()
        val settings = openSettings()
        settings.tap(R.id.setting_about)
        assertTrue(settings.page is SettingAboutFragment)
        // The about page shows the installed version, "Version 3.9.0".
        assertTrue(settings.page.requireView().texts().contains("Version 3.9.0"))
    }

    @Test
    fun theAccountDeletionPageDeletesTheAccountItIsSent() {
        val phone = signInNewPhoneUser()
        val settings = openSettings()
        settings.tap(R.id.setting_account_logout)
        val page = settings.openNext()
        assertTrue(page is AccountLogoutActivity)
        val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertTrue(url.startsWith(server.baseUrl()) && String(get(url)).contains("<form method=\"post\">"))
        // the form as the page's browser sends it
        val post = URL(url).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write("account=$phone&password=focus789".toByteArray()) }
        assertTrue(String(post.inputStream.readBytes()).contains("has been deleted"))
        // After deletion the server answers a request for the user with 401.
        assertEquals(401, (runCatching { serverUserInfo() }.exceptionOrNull() as HttpException).code())
    }

    @Test
    fun signingOutClearsTheSessionAndReturnsToSignIn() {
        signInNewUser()
        val settings = openSettings()
        settings.tap(R.id.sign_out_btn)
        // The sign-out confirm button uses the same id as the WeChat unbind dialog's.
        latestDialog().findViewById<View>(R.id.unbind_wechat_left).performClick()
        assertTrue(UserSession.getToken().isEmpty())
        // The token is cleared at once, with no waiting, and the next start recorded on the
        // settings screen is SignInActivity.
        assertEquals(SignInActivity::class.java.name, settings.nextStarted()!!.component!!.className)
    }
}
