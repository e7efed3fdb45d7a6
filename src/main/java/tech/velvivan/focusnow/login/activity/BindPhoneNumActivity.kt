/*
 * Collects a phone number, SMS verification code and password so that an externally authenticated
 * account, identified by externalId, can be bound to a phone number. The text watchers keep the
 * submit and get-code buttons in step with the inputs, and a 60-second countdown locks the
 * get-code button after a code is sent. On submit, strict validation runs first, then
 * LoginViewModel.bindPhoneNum. Its callbacks lead to one of three places: the profile step, the
 * main screen, or an account-merge flow when the phone number already belongs to an account. The
 * extras are read in onCreate and the timer is cancelled in onDestroy.
 */
package tech.velvivan.focusnow.login.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.focus_activity_bind_phone_num_layout.*
import org.koin.android.ext.android.inject
import app.android.ui.showToast
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.di.InitHelper
import app.di.UserSession
import app.reward.analytics.trackAction
import app.login.viewmodel.LoginViewModel
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.setting.ui.activity.RegisterProtocolActivity
import app.util.StringChecks
import app.util.StringValidator
import tech.velvivan.focusnow.utility.SpanUtils

class BindPhoneNumActivity : BaseActivity() {

    private var isOldUser: Boolean = false

    /**
     * True from the moment a code send succeeds until the timer finishes. While it is set, phone
     * edits must not re-enable the get-code button.
     */
    private var countDowning = false

    /**
     * Created only by countDown, so onDestroy must check isInitialized before cancelling it.
     */
    private lateinit var timer: CountDownTimer

    /**
     * 第三方信息ID
     */
    private var externalId = -1

    private val initHelper by inject<InitHelper>()

    private val compositeDisposable = CompositeDisposable()

    /**
     * Holds one of the JUMP_FROM_* values from the launching intent. Only the QQ and WECHAT values
     * change behaviour here, and only for analytics. The default -1 matches no constant.
     */
    private var jumpFromType = -1

    private val loginViewModel by inject<LoginViewModel>()

    companion object {
        //微信登录
        const val JUMP_FROM_WECHAT = 0

        const val JUMP_FROM_ACCOUNT = 1

        //QQ登录
        const val JUMP_FROM_QQ = 2

        const val JUMP_FROM_SMS = 3

        const val JUMP_FROM_PHONE = 5

        const val JUMP_FROM_EMAIL = 6
    }

    override fun onViewReady() {
    }

    /**
     * This is the loose check run on every keystroke. It looks only at whether the phone and code
     * fields are non-empty, so the password fields never disable submit; they are checked in
     * checkInputStrict instead.
     */
    private fun checkInput() {
        tv_submit.isEnabled =
            tv_phone_num.text.isNotEmpty() && tv_verify_code.text.isNotEmpty()
    }

    private fun checkInputStrict(): Boolean {
        // && short-circuits, so only the first failing check shows its toast and the later checks
        // do not run. The order also means the confirm-match check only runs after the password
        // has passed the strength check.
        return phoneValidateWithToast() && codeValidateWithToast() && passwordValidateWithToast() && confirmasswordValidateWithToast()
    }

    /**
     * 校验验证码
     */
    private fun codeValidateWithToast(): Boolean {
        val code: String = tv_verify_code.text
        val validated = StringValidator.isVerifyCodeValid(code)
        if (!validated) {
            val hint = getString(R.string.verification_error)
            showToast(hint)
        }
        return validated
    }

    /**
     * 两次密码校验
     */
    private fun confirmasswordValidateWithToast(): Boolean {
        val pswd0 = tv_password.getPassWord()
        val pswd1 = tv_confirm_password.getPassWord()
        // Two empty passwords would compare equal here, but passwordValidateWithToast rejects that
        // case before this point.
        val validated = pswd0.equals(pswd1)
        if (!validated) {
            showToast(getString(R.string.not_same_password))
        }
        return validated
    }

    /**
     * 获取验证码倒计时
     */
    private fun countDown() {
        countDowning = true
        // Runs 60 s with 1 s ticks. Each tick shows the whole seconds left; for example,
        // millisUntilFinished = 59400 gives 59400 / 1000 = 59.
        timer = object : CountDownTimer((60 * 1000).toLong(), 1000) {
            override fun onFinish() {
                countDowning = false
                tv_obtain_verify_code.text = getString(R.string.get_verification_code)
                // After the countdown ends, the button is re-enabled only if a phone number is
                // still entered, which matches the rule in the phone watcher.
                tv_obtain_verify_code.isEnabled = tv_phone_num.text.isNotEmpty()
            }

            override fun onTick(millisUntilFinished: Long) {
                tv_obtain_verify_code.text = (millisUntilFinished / 1000).toString()
                tv_obtain_verify_code.isEnabled = false
            }
        }
        timer.start()
    }

    private fun initView() {

        //设置高亮
        val color = ContextCompat.getColor(this, R.color.focusColor16)
        val charSeq =
            SpanUtils()
                .append(getString(R.string.focus_login_protocal))
                .setFontSize(10, true)
                .setForegroundColor(color)
                .append(getString(R.string.focus_login_protocal_tips1))
                .underline()
                .setFontSize(10, true)
                .setForegroundColor(color)
                .create()
        // The clickable range is the last four characters of the combined text. For example, a
        // length of 20 gives the range 16..20, which opens the protocol screen.
        tv_link.setLocalClickAction(charSeq,
            charSeq.length - 4,
            charSeq.length,
            color
        ) {
            startActivity(Intent(this, RegisterProtocolActivity::class.java))
        }

        nav_bar.replaceLeftButton(R.drawable.focus_ic_back) {
            finish()
        }
        tv_phone_num.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Guarding with countDowning stops typing from unlocking the button while the
                // countdown is running.
                if (!countDowning) {
                    tv_obtain_verify_code.isEnabled = !(tv_phone_num.text.isEmpty())
                }
                checkInput()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        tv_verify_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkInput()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        tv_password.addEditListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkInput()
                // A valid password and an empty field both get the same neutral colour pair. Only
                // a non-empty invalid password switches the tip and the field to the warning
                // colour.
                if (StringChecks.isPasswordValid(tv_password.getPassWord())) {
                    tv_tip.setTextColor(Color.parseColor("#666666"))
                    tv_password.setTextColor(Color.parseColor("#333333"))
                } else if (tv_password.getPassWord().isEmpty()) {
                    tv_tip.setTextColor(Color.parseColor("#666666"))
                    tv_password.setTextColor(Color.parseColor("#333333"))
                } else {
                    tv_tip.setTextColor(Color.parseColor("#FF3248"))
                    tv_password.setTextColor(Color.parseColor("#FF3248"))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        tv_confirm_password.addEditListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkInput()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        tv_obtain_verify_code.setOnClickListener {
            // The button is disabled before the request so repeated taps cannot send several
            // codes. The countdown starts only from the success callback.
            tv_obtain_verify_code.isEnabled = false
            loginViewModel.sendVerifyCode(tv_phone_num.text, 3) {
                countDown()
            }
        }

        tv_submit.setOnClickListener {
            if (checkInputStrict()) {
                showLoading()
                // The arguments in order are: the phone, the code as Int, externalId, the
                // password, initHelper, a success callback, a callback that only hides the loading
                // indicator, and a trailing lambda. The trailing lambda receives name, avatar and
                // phone.
                loginViewModel.bindPhoneNum(tv_phone_num.text,
                    tv_verify_code.text.toInt(),
                    externalId,
                    tv_password.getPassWord(),
                    initHelper, {
                        onBindPhoneSuccess()
                    }, {
                        hideLoading()
                    }) { name, avatar, phone ->
                    val intent = Intent(this, MergeAccountStepOneActivity::class.java)
                    intent.putExtras(
                        bundleOf(
                            "name" to name,
                            "avatar" to avatar,
                            "externalId" to externalId,
                            "passwd" to tv_password.getPassWord(),
                            "code" to tv_verify_code.text.toInt(),
                            "phone" to phone
                        )
                    )
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * 密码校验
     */
    private fun passwordValidateWithToast(): Boolean {
        val password: String = tv_password.getPassWord()
        // Strength uses StringValidator.isPasswordStrong. The live colouring in the watcher uses
        // StringChecks.isPasswordValid, so the two rules may not agree.
        val validated = StringValidator.isPasswordStrong(password)
        if (!validated) {
            showToast(getString(R.string.too_simple_password_hint))
        }
        return validated
    }

    /**
     * 手机号码校验
     */
    private fun phoneValidateWithToast(): Boolean {
        val phone: String = tv_phone_num.text
        val validated = StringChecks.isPhoneNum(phone)
        if (!validated) {
            showToast(getString(R.string.invalid_phone_num))
        }
        return validated
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_bind_phone_num_layout)
        // The views are wired before the extras are read. The listeners read externalId and
        // isOldUser only when they fire, so by then they hold the intent values.
        initView()
        externalId = intent.getIntExtra("externalId", -1)
        // The default here is true, even though the field starts as false; a launch without this
        // extra counts as an old user.
        isOldUser = intent.getBooleanExtra("isOldUser", true)
        jumpFromType = intent.getIntExtra("jumpFromType", -1)
    }

    /**
     * 绑定成功
     */
    private fun onBindPhoneSuccess() {
        hideLoading()

        // If UserSession.userInfo is null, the only effect is hiding the loading indicator, and
        // this screen stays open.
        UserSession.userInfo?.apply {
            val hasUserInfo: Boolean =
                this.nickname.isNotEmpty() && this.birthYear > 0 && this.grade > 0 && this.gender >= 0
            if (!hasUserInfo) {
                val intent = Intent(this@BindPhoneNumActivity, AddUserInfoActivity::class.java)
                intent.putExtras(bundleOf(Pair("isOldUser", isOldUser)))
                startActivity(intent)
            } else {
                if (jumpFromType == JUMP_FROM_QQ) {
                    trackAction(this@BindPhoneNumActivity, "login_regist_qq")
                }
                if (jumpFromType == JUMP_FROM_WECHAT) {
                    trackAction(this@BindPhoneNumActivity, "login_regist_wechat")
                }
                startActivity(Intent(this@BindPhoneNumActivity, MainActivity::class.java))
                finish()
            }
            // Both branches close the sign-in screen and this screen, so Back cannot return to the
            // login flow. In the complete-profile branch, finish is reached twice.
            FocusApp.getInstance().finishActivityByType(SignInActivity::class.java)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
        // Cancelling the timer stops onTick and onFinish from updating views after the activity is
        // destroyed.
        if (::timer.isInitialized) {
            timer.cancel()
        }
    }
}
