package tech.velvivan.focusnow.setting.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.common2.AppConfig
import app.di.UserSession
import app.login.viewmodel.LoginViewModel
import app.media.player.ErrorHandler
import app.network.api.UserApi
import app.network.client.ApiClientHolder
import app.util.StringChecks
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.VerifyCode
import tech.velvivan.focusnow.ui.widget.ClearableEditText2

/**
 * The phone-change page that SettingBindedPhoneFragment opens (actionToModifyPhone): a code is sent to the new
 * phone, the new phone is bound with it, the session keeps the updated user and the page goes back to the bound
 * phone.
 */
class SettingModifyPhoneFragment : SettingBaseFragment() {
    private val loginViewModel: LoginViewModel by viewModel()

    override fun getNavigationTitle(): String = getString(R.string.setting_change_phone)

    override fun getLayoutId() = R.layout.fragment_setting_modify_phone

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val phone = view.findViewById<ClearableEditText2>(R.id.tv_phone_num)
        val code = view.findViewById<ClearableEditText2>(R.id.tv_verify_code)
        view.findViewById<View>(R.id.tv_obtain_verify_code).setOnClickListener {
            // type 3 is the code for binding a phone, as BindPhoneNumActivity sends it
            if (StringChecks.isPhoneNum(phone.text)) loginViewModel.sendVerifyCode(phone.text, 3) {} else toast(R.string.invalid_phone_num)
        }
        view.findViewById<View>(R.id.btn_confirm_change).setOnClickListener {
            when {
                !StringChecks.isPhoneNum(phone.text) -> toast(R.string.invalid_phone_num)
                !StringChecks.isVerifyCode(code.text) -> toast(R.string.verification_error)
                else -> changePhone(phone.text, code.text)
            }
        }
    }

    private fun toast(text: Int) = Toast.makeText(FocusApp.instance(), getString(text), Toast.LENGTH_SHORT).show()

    private fun changePhone(phone: String, code: String) {
        showLoading()
        val api = ApiClientHolder.getInstance().createService(UserApi::class.java)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                UserSession.updateUserInfo(api.changePhone(AppConfig.getAuthorizationHeader(), VerifyCode(phone, code, 3)))
                toast(R.string.change_phone_success)
                findNavController().navigateUp()
            } catch (e: Throwable) {
                ErrorHandler.handleError(e)
            } finally {
                hideLoading()
            }
        }
    }
}
