/*
 * Runs the second merge screen. It shows the account being merged from, taken from the intent,
 * beside the signed-in user from UserSession. Continue shows a loading dialog and asks
 * LoginViewModel to merge with phone, passwd and code. On success it opens either profile
 * completion or the main screen, then closes sign-in, phone binding and both merge screens. Cancel
 * closes phone binding, step one and itself.
 */
package tech.velvivan.focusnow.login.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import kotlinx.android.synthetic.main.focus_activity_merge_account_step_two_layout.*
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.di.InitHelper
import app.di.UserSession
import app.media.glide.GlideProvider
import app.login.viewmodel.LoginViewModel
import tech.velvivan.focusnow.main.MainActivity

class MergeAccountStepTwoActivity : BaseActivity() {
    private lateinit var name: String
    private lateinit var avatarStr: String
    private var externalId: Int = -1
    private var code: Int = -1
    private lateinit var passwd: String
    private lateinit var phone: String
    /**
     * resolved through Koin on first access, which is the continue click
     */
    private val loginViewModel: LoginViewModel by inject()
    private val initHelper: InitHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_merge_account_step_two_layout)
        // same keys and force-unwraps as step one, so this screen has the same launch requirements
        name = intent.getStringExtra("name")!!
        avatarStr = intent.getStringExtra("avatar")!!
        externalId = intent.getIntExtra("externalId", -1)
        code = intent.getIntExtra("code", -1)
        passwd = intent.getStringExtra("passwd")!!
        phone = intent.getStringExtra("phone")!!
        initView()
    }

    private fun initView() {
        val userInfo = UserSession.getUserInfo()
        from_name.text = name
        GlideProvider.with(this).load(avatarStr).placeholder(R.drawable.focus_default_division_avatar).into(from_avatar)
        // with no session user, both the name and the avatar load receive null
        to_name.text = userInfo?.nickname
        GlideProvider.with(this).load(userInfo?.avatar).placeholder(R.drawable.focus_default_division_avatar).into(to_avatar)

        btn_continue.setOnClickListener { onContinueClick(it) }
        btn_cancel.setOnClickListener { onCancelClick(it) }
    }

    private fun onContinueClick(view: View) {
        showLoadingDialog()
        // the loading dialog shown above is dismissed by either callback; onMergeSuccess also
        // navigates
        loginViewModel.mergeAccount(phone, passwd, code, initHelper, ::onMergeSuccess, ::dismissLoadingDialog)
    }

    private fun onCancelClick(view: View) {
        FocusApp.instance().finishActivityByType(BindPhoneNumActivity::class.java)
        FocusApp.instance().finishActivityByType(MergeAccountStepOneActivity::class.java)
        finish()
    }

    private fun onMergeSuccess() {
        dismissLoadingDialog()
        // if there is no user info after the merge, nothing navigates and this screen stays open
        // with the dialog gone
        UserSession.getUserInfo()?.apply {
            // any missing field sends the user to the profile screen; e.g. nickname "Ann",
            // birthYear 2008, grade 0, gender 1 goes there because grade is 0, while gender 0
            // still counts as filled
            if (nickname.isEmpty() || birthYear <= 0 || grade <= 0 || gender < 0) {
                // incomplete profile: let the user fill it in
                val intent = Intent(this@MergeAccountStepTwoActivity, AddUserInfoActivity::class.java)
                intent.putExtras(bundleOf("isOldUser" to false))
                startActivity(intent)
            } else {
                startActivity(Intent(this@MergeAccountStepTwoActivity, MainActivity::class.java))
            }
            // runs after the next screen is started, so going back from it does not return to
            // sign-in, phone binding or either merge step
            FocusApp.instance().finishActivityByType(SignInActivity::class.java)
            FocusApp.instance().finishActivityByType(BindPhoneNumActivity::class.java)
            FocusApp.instance().finishActivityByType(MergeAccountStepOneActivity::class.java)
            finish()
        }
    }

}
