/*
 * Opens straight onto the next screen when UserSession already holds a token; otherwise it builds
 * the sign-in form. The password and SMS modes share one account field, and loginType decides
 * which secret field shows and which type is sent in Login. Google and Facebook sign-ins first get
 * a provider token from ExternalSignIn and then pass it to the view model. Each successful path
 * ends in openNext, which sends the user to profile completion or to the home screen and finishes
 * this activity.
 */
package tech.velvivan.focusnow.login.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import app.di.InitHelper
import app.di.UserSession
import app.login.viewmodel.LoginViewModel
import app.util.DeviceUtil
import app.util.StringChecks
import kotlinx.android.synthetic.main.focus_activity_sign_in_layout.*
import org.koin.android.ext.android.inject
import standin.signin.ExternalSignIn
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.data.entity.Login
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.main.MainActivity

/**
 * The launcher: sign in with a password or an SMS code, or through Google or Facebook. A user
 * whose session still holds a token goes straight on, as after a sign-in.
 */
class SignInActivity : BaseActivity() {

    private val loginViewModel: LoginViewModel by inject()
    private val initHelper: InitHelper by inject()

    /**
     * Only showLoginType writes this value. It decides both the visible secret field and the type
     * that is sent in Login.
     */
    private var loginType = LoginViewModel.LOGIN_TYPE_PASSWORD
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored token counts as a live session, so the layout is never set and openNext
        // finishes this activity at once.
        if (UserSession.instance.getToken().isNotEmpty()) {
            FocusApp.appContext.startFusiService()
            openNext()
            return
        }
        setContentView(R.layout.focus_activity_sign_in_layout)
        initView()
    }

    private fun initView() {
        showLoginType(LoginViewModel.LOGIN_TYPE_PASSWORD)
        tv_login_switch.setOnClickListener {
            showLoginType(
                if (loginType == LoginViewModel.LOGIN_TYPE_PASSWORD) LoginViewModel.LOGIN_TYPE_SMS
                else LoginViewModel.LOGIN_TYPE_PASSWORD
            )
        }
        tv_obtain_verify_code.setOnClickListener {
            if (!isAccountValid()) return@setOnClickListener
            // Disabled before the request so that more taps cannot ask for another code; only the
            // countdown's onFinish enables it again.
            tv_obtain_verify_code.isEnabled = false
            // The countdown starts only from the view model's callback.
            loginViewModel.sendVerifyCode(tv_account.text, 2) { countDown() }
        }
        tv_submit.setOnClickListener { signIn() }
        tv_register.setOnClickListener { startActivity(Intent(this, RegistActivity::class.java)) }
        btn_google.setOnClickListener { externalSignIn(ExternalSignIn.GOOGLE) }
        btn_facebook.setOnClickListener { externalSignIn(ExternalSignIn.FACEBOOK) }
    }

    private fun showLoginType(type: Int) {
        loginType = type
        val sms = type == LoginViewModel.LOGIN_TYPE_SMS
        tv_password.visibility = if (sms) View.GONE else View.VISIBLE
        ll_verify_code.visibility = if (sms) View.VISIBLE else View.GONE
        tv_login_switch.setText(if (sms) R.string.login_with_password else R.string.login_with_sms)
    }

    private fun isAccountValid(): Boolean {
        val account = tv_account.text
        if (StringChecks.isPhone(account) || StringChecks.isEmail(account)) return true
        Toast.makeText(this, R.string.email_phone_format_invalid, Toast.LENGTH_SHORT).show()
        return false
    }

    private fun signIn() {
        if (!isAccountValid()) return
        // In SMS mode the code takes the place of the password in the same Login field.
        val secret = if (loginType == LoginViewModel.LOGIN_TYPE_SMS) tv_verify_code.text else tv_password.getPassWord()
        if (secret.isEmpty()) {
            Toast.makeText(this, if (loginType == LoginViewModel.LOGIN_TYPE_SMS) R.string.input_verification_code_error
                else R.string.password_input_hint, Toast.LENGTH_SHORT).show()
            return
        }
        // The loading view stays up until the view model calls either openNext or hideLoading,
        // whichever applies.
        showLoading()
        loginViewModel.login(
            Login(tv_account.text, secret, DeviceUtil.getAndroidId(this), loginType),
            initHelper, ::openNext, {}, ::hideLoading
        )
    }

    private fun externalSignIn(provider: String) {
        ExternalSignIn.requestToken(this, provider) { token ->
            if (token == null) {
                Toast.makeText(this, R.string.external_not_signed_in, Toast.LENGTH_SHORT).show()
                return@requestToken
            }
            // Ignores the returned UserInfo and opens phone binding as an old user coming from the
            // account flow.
            val bindPhone = { _: UserInfo -> openBindPhone() }
            if (provider == ExternalSignIn.GOOGLE) loginViewModel.googleLogin(token, initHelper, bindPhone, {}, ::openNext)
            else loginViewModel.fbLogin(token, initHelper, bindPhone, {}, ::openNext)
        }
    }

    private fun openBindPhone() {
        startActivity(Intent(this, BindPhoneNumActivity::class.java).putExtras(
            bundleOf("isOldUser" to true, "jumpFromType" to BindPhoneNumActivity.JUMP_FROM_ACCOUNT)))
    }

    /** After a sign-in: an incomplete profile is filled in first, then the home screen opens. */
    private fun openNext() {
        val info = UserSession.getUserInfo()
        // Gender counts as set at 0, because AddUserInfoActivity sends the spinner position as
        // gender. Grade starts at 1 and birthYear must be positive. No stored info counts as
        // incomplete.
        val complete = info != null && info.nickname.isNotEmpty() && info.birthYear > 0 && info.grade > 0 && info.gender >= 0
        startActivity(
            if (complete) Intent(this, MainActivity::class.java)
            else Intent(this, AddUserInfoActivity::class.java).putExtras(bundleOf("isOldUser" to true))
        )
        // Finished on both paths, so Back from the next screen does not land on this one.
        finish()
    }

    private fun countDown() {
        // The timer runs 60 s with 1 s ticks; integer division drops the fraction, so 59999 ms
        // shows as 59 followed by the seconds unit.
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tv_obtain_verify_code.text = "${millisUntilFinished / 1000}${getString(R.string.second)}"
            }

            override fun onFinish() {
                tv_obtain_verify_code.setText(R.string.send_verify_code_msg)
                tv_obtain_verify_code.isEnabled = true
            }
        }.start()
    }

    override fun onDestroy() {
        // Cancelled so that no tick or onFinish writes to the views after the activity is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
