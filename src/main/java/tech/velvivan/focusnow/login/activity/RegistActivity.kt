/*
 * Runs the sign-up screen, which collects a phone number or email, a verification code and a
 * password typed twice. Text watchers turn the code and submit buttons on or off as fields fill.
 * The code button asks the view model to send a code, then starts a 60-second countdown that locks
 * the button. Submit checks every field, then calls the register API in a coroutine, stores the
 * session and opens the profile screen. The countdown and the email watcher share
 * isCountDownStart, so typing cannot re-enable the code button while the countdown runs.
 */
package tech.velvivan.focusnow.login.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.umeng.analytics.MobclickAgent
import com.jakewharton.rxbinding2.view.RxView
import kotlinx.android.synthetic.main.focus_acitivity_regist_layout.*
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.concurrent.TimeUnit
import app.reward.analytics.trackAction
import app.network.client.ApiClientHolder
import app.media.player.ErrorHandler
import app.network.api.UserAuthApi
import app.common2.AppConfig
import app.login.viewmodel.LoginViewModel
import app.util.SharedPrefs
import app.util.StringChecks
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.data.entity.Register
import tech.velvivan.focusnow.setting.ui.activity.RegisterProtocolActivity
import tech.velvivan.focusnow.utility.SpanUtils
import app.util.DeviceUtil
import app.di.UserSession

class RegistActivity: BaseActivity(){

    /**
     * Kept in a field so onDestroy can cancel a running countdown.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set true when the countdown starts and false in onFinish. The phone/email watcher reads it
     * so a running countdown keeps the code button disabled.
     */
    private var isCountDownStart = false
    /**
     * Resolved through Koin on first use. NONE skips locking, since only main-thread click
     * handlers touch it.
     */
    private val loginViewModel: LoginViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<LoginViewModel>()
    }

    /**
     * Runs for 60,000 ms with a tick each second. The label shows whole seconds left plus a
     * suffix, so 59,999 ms shows 59. It is called only from the sendVerifyCode callbacks.
     */
    private fun DisplayCountDown(): Unit {
        isCountDownStart = true
        countDownTimer = object: CountDownTimer(60 * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                tv_obtain_verify_code.text = "${millisUntilFinished / 1000}${getString(R.string.second)}"
                // Disabled again on every tick, so nothing re-enables it before onFinish.
                tv_obtain_verify_code.isEnabled = false
            }
            override fun onFinish() {
                isCountDownStart = false
                tv_obtain_verify_code.text = resources.getString(R.string.send_verify_code_msg)
                tv_obtain_verify_code.isEnabled = true
            }
        }
        countDownTimer!!.start()
    }

    private fun initView() {

        val spanCStr = ContextCompat.getColor(this, R.color.focusColor16)
        //protocol
        val build = SpanUtils().
        append(this.getString(R.string.focus_login_protocal)).setFontSize(10, true).setForegroundColor(spanCStr).
        append(this.getString(R.string.focus_login_protocal_tips1)).setFontSize(10, true).setForegroundColor(spanCStr).
        setUnderline().
        create()
        // Only the last four characters of the built text are clickable and open the protocol
        // screen. For example, a 30-character string makes characters 26 to 30 clickable.
        tv_link.setLocalClickAction(build, build.length - 4, build.length, spanCStr) {
            startActivity(Intent(this@RegistActivity, RegisterProtocolActivity::class.java))
        }

        nav_bar.setCenterContentWithColor(getString(R.string.register), Color.parseColor("#333333"))
        nav_bar.replaceLeftButton(R.drawable.focus_ic_back) {
            this.finish()
        }


        // The same email-only flag also switches the checks in both click handlers and in
        // simulateValidate.
        if(AppConfig.isEmailOnly()){
            tv_phone_or_email.hint = resources.getString(R.string.email_input_hint)
            tv_phone_or_email_title.text = resources.getString(R.string.email)
        }

        // Starts disabled until the phone/email field holds text.
        tv_obtain_verify_code.isEnabled = false
        tv_phone_or_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                if(!isCountDownStart){
                    tv_obtain_verify_code.isEnabled = tv_phone_or_email.text.isNotEmpty()
                }
                // validateInput returns true when any field is empty, so negating it enables
                // submit only when all four fields have text.
                tv_submit.isEnabled = !validateInput()
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }
        })


        tv_verify_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                tv_submit.isEnabled = !validateInput()
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Letters are spaced only once there is input, so the empty hint keeps normal
                // spacing.
                tv_verify_code.setTextLetterSpacing(if (charSequence.isNotEmpty()) 0.2F else 0.0F)
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }
        })


        tv_password.addEditListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                tv_submit.isEnabled = !validateInput()
                // A valid password, or an empty one, gets grey tip and dark text. Only non-empty
                // input that fails isValidPassword turns both red, so clearing the field removes
                // the error color.
                if (StringChecks.isValidPassword(tv_password.getPassWord())) {
                    tv_tip.setTextColor(Color.parseColor("#666666"))
                    tv_password.setTextColor(Color.parseColor("#333333"))
                } else {
                    if (tv_password.getPassWord().isEmpty()) {
                        tv_tip.setTextColor(Color.parseColor("#666666"))
                        tv_password.setTextColor(Color.parseColor("#333333"))
                    }else{
                        tv_tip.setTextColor(Color.parseColor("#FF3248"))
                        tv_password.setTextColor(Color.parseColor("#FF3248"))
                    }
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        tv_confirm_password.addEditListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                tv_submit.isEnabled = !validateInput()
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // throttleFirst passes the first tap and drops any further taps within 200 ms.
        // simulateValidate shows its own toast on failure. After that, the format check only
        // chooses between register and a format toast.
        RxView.clicks(tv_submit).throttleFirst(200L, TimeUnit.MILLISECONDS).subscribe {
            if (simulateValidate()) {
                if (AppConfig.isEmailOnly()){
                    if (StringChecks.isEmail(tv_phone_or_email.text)){
                        register()
                    } else {
                        Toast.makeText(FocusApp.getAppContext(), getString(R.string.email_format_invalid), Toast.LENGTH_SHORT).show()
                    }
                }else {
                    if (StringChecks.isPhone(tv_phone_or_email.getText())) {
                        register()
                    } else if (StringChecks.isEmail(tv_phone_or_email.getText())){
                       register()
                    } else {
                        Toast.makeText(FocusApp.getAppContext(), getString(R.string.email_phone_format_invalid), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // In email-only mode, only an email gets a code. Otherwise, digit-only input must pass
        // isPhone and any other input must be an email. The button is disabled before the request.
        // The callback then dismisses progress and starts the countdown.
        RxView.clicks(tv_obtain_verify_code).throttleFirst(200L, TimeUnit.MILLISECONDS).subscribe {
            if (AppConfig.isEmailOnly()){
                if (StringChecks.isEmail(tv_phone_or_email.getText())) {
                    tv_obtain_verify_code.isEnabled = false
                    loginViewModel.sendVerifyCode(tv_phone_or_email.getText(), 1) {
                        dismissProgress()
                        DisplayCountDown()
                    }
                }else{

                    Toast.makeText(FocusApp.getAppContext().applicationContext, getString(R.string.email_input_error), Toast.LENGTH_SHORT).show()
                }
            }else{
                // Digit-only input is tested first, so a bad number gets the phone error instead
                // of the email error.
                if (StringChecks.isNumeric(tv_phone_or_email.getText())) {
                    if (StringChecks.isPhone(tv_phone_or_email.getText())) {
                        tv_obtain_verify_code.isEnabled = false
                        loginViewModel.sendVerifyCode(tv_phone_or_email.getText(), 1) {
                            dismissProgress()
                            DisplayCountDown()
                        }
                    } else {
                        Toast.makeText(FocusApp.getAppContext().applicationContext, getString(R.string.input_phone_number_error), Toast.LENGTH_SHORT).show()
                    }
                } else if (StringChecks.isEmail(tv_phone_or_email.getText())) {
                    tv_obtain_verify_code.isEnabled = false
                    loginViewModel.sendVerifyCode(tv_phone_or_email.getText(), 1) {
                        dismissProgress()
                        DisplayCountDown()
                    }
                } else {
                    Toast.makeText(FocusApp.getAppContext().applicationContext, getString(R.string.email_input_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the contact, password, code and Android ID to the register endpoint. The request runs
     * in lifecycleScope, so it stops if the activity is destroyed. On success it logs the user in
     * with the returned token and id. It stores the active flag and the "phone" channel whatever
     * the input type. It then opens AddUserInfoActivity with isOldUser false and finishes, so Back
     * does not return here.
     */
    private fun register(){
        showInitProgress()
        val loginApi = ApiClientHolder.getInstance().createService(UserAuthApi::class.java)
        val register = Register(tv_phone_or_email.getText(), tv_password.getPassWord(), tv_verify_code.getText(),
            DeviceUtil.getAndroidId(FocusApp.getAppContext()))
        lifecycleScope.launch {
            try {
                val loginBean = loginApi.register(register)
                UserSession.login(loginBean.token,loginBean.id)
                SharedPrefs.put(FocusApp.getAppContext(), "is_active", loginBean.active)
                SharedPrefs.put(FocusApp.getAppContext(), "ACCOUNT_CHANNEL", "phone")
                MobclickAgent.onProfileSignIn("phone", loginBean.id)
                var intent = Intent(this@RegistActivity, AddUserInfoActivity::class.java)
                intent.putExtras(bundleOf("isOldUser" to false))
                startActivity(intent)
                finish()
            }catch (e:Throwable){
                trackAction("login_regist_regist_error")
                ErrorHandler.handleError(e)
            } finally {
                dismissProgress()
            }
        }
    }
    /**
     * Checks in order: contact format, code, password rule, then that both passwords match. It
     * stops at the first failure with a toast. For example, a valid email and code with passwords
     * "abc123" and "abc124" passes three checks, then shows not_same_password and returns false.
     */
    private fun simulateValidate(): Boolean {
        if(AppConfig.isEmailOnly()){
            if (!StringChecks.isEmail(tv_phone_or_email.text)) {
                Toast.makeText(FocusApp.getAppContext(), R.string.email_format_invalid, Toast.LENGTH_SHORT).show()
                return false
            }
        }else{
            if (!(StringChecks.isEmail(tv_phone_or_email.getText()) || StringChecks.isPhone(tv_phone_or_email.getText()))) {
                Toast.makeText(FocusApp.getAppContext(), R.string.email_phone_format_invalid, Toast.LENGTH_SHORT).show()
                return false
            }
        }
        if (!StringChecks.isVerifyCode(tv_verify_code.getText())) {
            Toast.makeText(FocusApp.getAppContext(), getString(R.string.input_verification_code_error), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!StringChecks.isValidPassword(tv_password.getPassWord())) {
            Toast.makeText(FocusApp.getAppContext(), getString(R.string.password_format_invalid), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!tv_password.getPassWord().equals(tv_confirm_password.getPassWord())) {
            Toast.makeText(FocusApp.getAppContext(), R.string.not_same_password, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }


    /**
     * The meaning is inverted: true means some field is still empty. For example, with three
     * fields filled and confirm empty it returns true, which keeps submit disabled.
     */
    private fun validateInput(): Boolean {
        if (TextUtils.isEmpty(tv_phone_or_email.getText())) {
            return true
        }
        if (TextUtils.isEmpty(tv_verify_code.getText())) {
            return true
        }
        if (TextUtils.isEmpty(tv_password.getPassWord())) {
            return true
        }
        if (TextUtils.isEmpty(tv_confirm_password.getPassWord())) {
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because the synthetic view references resolve
        // against the inflated layout.
        setContentView(R.layout.focus_acitivity_regist_layout)
        initView()
    }

    /**
     * Cancelling stops onTick and onFinish from touching views after the activity is gone.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    /**
     * Overridden with an empty body, so nothing runs here.
     */
    override fun onPostCreate() {
    }
}
