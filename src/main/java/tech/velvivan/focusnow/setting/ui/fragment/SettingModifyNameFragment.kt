/*
 * Lets the user change their display name and saves it to the server. Typing in the name field
 * recolors it and turns the top bar's confirm action on or off, depending on whether
 * StringValidator accepts the text. Confirming builds an UpdateUserInfo from the typed name plus
 * the birth date, grade and gender held in UserSession, then sends it through UserApi in a
 * coroutine tied to the view's lifecycle. A returned body replaces the session's user info. A
 * failure is mapped by ErrorHandler to a toast chosen by its exception code.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.common2.AppConfig
import app.di.UserSession
import app.media.player.ErrorHandler
import app.network.client.ApiClientHolder
import tech.velvivan.focusnow.data.entity.UpdateUserInfo
import app.network.api.UserApi
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import app.util.StringValidator

class SettingModifyNameFragment : SettingBaseFragment() {
    override fun getNavigationTitle(): String {
        return getString(R.string.setting_change_name)
    }

    override fun getLayoutId() = R.layout.fragment_setting_modify_name_layout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // The top bar is looked up on the activity, so the host activity's layout must contain
        // R.id.settings_nav_bar.
        val topBar = requireActivity().findViewById<FocusNavigationBar>(R.id.settings_nav_bar)
        // Every step looks the field up again with findViewById, so all these calls act on the
        // same view in the fragment's layout.
        requireView().findViewById<ClearableEditText2>(R.id.tv_username)
            .setHint(getString(R.string.input_name))
        requireView().findViewById<ClearableEditText2>(R.id.tv_username).setMaxLength(16)
        requireView().findViewById<ClearableEditText2>(R.id.tv_username).setTextClor(Color.parseColor("#999999"))
        requireView().findViewById<ClearableEditText2>(R.id.tv_username).invalidate()
        requireView().findViewById<ClearableEditText2>(R.id.tv_username).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // This watcher is the only code that turns the confirm action back on, so it must be
            // attached before any text is entered.
            override fun afterTextChanged(editable: Editable?) {
                // Confirm is only clickable while the entered name is valid
                if (editable != null && StringValidator.isValidName(editable.toString())) {
                    requireView().findViewById<ClearableEditText2>(R.id.tv_username)
                        .setTextClor(Color.parseColor("#999999"))
                    topBar.setRightTextClickable(true)
                } else {
                    requireView().findViewById<ClearableEditText2>(R.id.tv_username)
                        .setTextClor(Color.parseColor("#D96969"))
                    topBar.setRightTextClickable(false)
                }
            }

        })
        // The confirm action is set up after the watcher is attached and starts disabled, so the
        // user must type a valid name before it can be tapped.
        topBar.setRightButtonTextStyle(R.color.colorTextPrimary, 15f)
        topBar.setRightButtonTextAndListener(getString(R.string.confirm)) { view -> updateUserInfo() }
        topBar.setRightTextClickable(false)
    }

    private fun updateUserInfo() {
        showLoading()
        val api = ApiClientHolder.getInstance().createService(UserApi::class.java)
        // The name is read when confirm is tapped, not taken from the watcher, so it is the text
        // as it stands at that moment.
        val userName = requireView().findViewById<ClearableEditText2>(R.id.tv_username).getText()
        // Each UpdateUserInfo field except the name is copied from the stored user info, so the
        // request repeats the values the session already holds.
        UserSession.userInfo?.let { userInfo ->
            val updateUserInfo = UpdateUserInfo(
                userName,
                userInfo.birthYear,
                userInfo.birthMonth,
                userInfo.birthDay,
                userInfo.grade,
                userInfo.gender
            )
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val rspBody = api.updateUserInfo(
                        AppConfig.authorizationHeader,
                        updateUserInfo
                    )
                    // A null response body leaves UserSession unchanged, but the success toast
                    // below is still shown.
                    rspBody?.let {
                        UserSession.updateUserInfo(it)
                    }
                    Toast.makeText(
                        FocusApp.instance(),
                        getString(R.string.save_succeed),
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Throwable) {
                    // Cancellation is rethrown rather than turned into an error toast, so leaving
                    // the screen mid-request ends the coroutine quietly; the finally block still
                    // runs.
                    if (e is CancellationException) throw e
                    val info = ErrorHandler.toErrorInfo(e)
                    when (info.exceptionCode) {
                        // Unauthorized: no toast
                        401 -> {}

                        // A 400 shows a fixed input-error hint instead of the server's message,
                        // since the only user input here is the name.
                        400 -> {
                            Toast.makeText(
                                FocusApp.instance().applicationContext,
                                getString(R.string.input_error_hint),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> {
                            // Any other code, including a failure with no HTTP status, shows
                            // whatever message ErrorHandler extracted.
                            Toast.makeText(FocusApp.instance(), info.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                } finally {
                    // This runs after success, any caught error and cancellation, so the loading
                    // indicator opened in updateUserInfo is closed once the coroutine has started.
                    hideLoading()
                }
            }
        }
    }


}
