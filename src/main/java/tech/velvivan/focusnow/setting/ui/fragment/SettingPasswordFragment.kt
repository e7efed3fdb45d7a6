/*
 * Lets a signed-in user change their password and then signs them out. Both password fields share
 * one rule: the confirm button is enabled only while both are non-empty. The new-password field
 * also recolors itself and its tip according to StringValidator. A debounced click runs
 * vetifyInput, and only if that passes does resetPassWord send the old and new passwords through
 * UserApi. On success the session is cleared, and after a one-second pause every activity and
 * service is finished and SignInActivity is started in a new task. Any failure is handed to
 * ErrorHandler.handleError.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.common2.AppConfig
import app.di.UserSession
import app.media.player.ErrorHandler
import app.network.client.ApiClientHolder
import tech.velvivan.focusnow.data.entity.request.RequestResetPassWordEntity
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.login.widget.PasswordEditText
import app.network.api.UserApi
import app.util.StringChecks
import app.util.StringValidator

class SettingPasswordFragment : SettingBaseFragment() {
    override fun getNavigationTitle(): String {
        return getString(R.string.setting_change_password_title)
    }

    override fun getLayoutId() = R.layout.fragment_setting_password

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button starts disabled, and only the two watchers below enable it.
        requireView().findViewById<TextView>(R.id.btn_confirm_change).isEnabled = false

        requireView().findViewById<PasswordEditText>(R.id.et_old_password).addEditListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val passWord = requireView().findViewById<PasswordEditText>(R.id.et_old_password).getPassWord()
                val password = requireView().findViewById<PasswordEditText>(R.id.et_new_password).getPassWord()
                // The old-password watcher only recomputes whether the button is enabled; it never
                // recolors anything.
                requireView().findViewById<TextView>(R.id.btn_confirm_change).isEnabled = !TextUtils.isEmpty(passWord) && !TextUtils.isEmpty(password)
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })

        requireView().findViewById<PasswordEditText>(R.id.et_new_password).addEditListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Validity here only drives the colors. The button still enables on any non-empty
                // pair, so an invalid new password can be tapped through and is rejected later by
                // vetifyInput.
                if (s != null && StringValidator.isValidPassword(s.toString())) {
                    requireView().findViewById<PasswordEditText>(R.id.et_new_password)
                        .setTextColor(Color.parseColor("#333333"))
                    requireView().findViewById<TextView>(R.id.tv_tip).setTextColor(Color.parseColor("#666666"))
                } else {
                    requireView().findViewById<PasswordEditText>(R.id.et_new_password)
                        .setTextColor(Color.parseColor("#D96969"))
                    requireView().findViewById<TextView>(R.id.tv_tip).setTextColor(Color.parseColor("#D96969"))
                }
                val passWord = requireView().findViewById<PasswordEditText>(R.id.et_old_password).getPassWord()
                val password = requireView().findViewById<PasswordEditText>(R.id.et_new_password).getPassWord()
                requireView().findViewById<TextView>(R.id.btn_confirm_change).isEnabled = !TextUtils.isEmpty(passWord) && !TextUtils.isEmpty(password)
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })

        requireView().findViewById<View>(R.id.btn_confirm_change).setOnClickListener(object : View.OnClickListener {
            // lastClickTime starts at 0, so the first click always passes the check. The timestamp
            // is per listener instance, and it is updated even when validation then fails.
            private var lastClickTime = 0L
            override fun onClick(v: View?) {
                // Ignore clicks within 200 ms of the last accepted one
                val currentTimeMillis = System.currentTimeMillis()
                // For example, clicks at t, t+150 and t+250 ms: the second is dropped, and the
                // third is accepted because 250 > 200.
                if (currentTimeMillis - lastClickTime > 200L) {
                    lastClickTime = currentTimeMillis
                    if (vetifyInput()) {
                        resetPassWord()
                    }

                }
            }

        })

    }

    /**
     * The checks run in this order and stop at the first failure, which shows its own toast. A new
     * password that StringChecks.isNumeric accepts therefore gets the all-number hint, even if it
     * would also fail the format check.
     */
    fun vetifyInput(): Boolean {
        val oldPassWord = requireView().findViewById<PasswordEditText>(R.id.et_old_password).getPassWord()
        val newPassword = requireView().findViewById<PasswordEditText>(R.id.et_new_password).getPassWord()

        if (TextUtils.isEmpty(oldPassWord)) {
            Toast.makeText(FocusApp.instance(), requireContext().getString(R.string.input_old_password), Toast.LENGTH_SHORT)
                .show()
            return false
        }

        if (TextUtils.isEmpty(newPassword)) {
            Toast.makeText(
                FocusApp.instance(),
                requireContext().getString(R.string.please_input_new_password),
                Toast.LENGTH_SHORT
            )
                .show()

            return false
        }

        if (StringChecks.isNumeric(newPassword)) {
            Toast.makeText(FocusApp.instance(), getString(R.string.password_all_number_hint), Toast.LENGTH_SHORT)
                .show()
            return false
        }

        if (!StringChecks.isValidPassword(newPassword)) {
            Toast.makeText(FocusApp.instance(), getString(R.string.new_password_format_invalid), Toast.LENGTH_SHORT)
                .show()
            return false
        }

        return true
    }

    private fun resetPassWord() {
        showLoading()
        val api = ApiClientHolder.getInstance().createService(UserApi::class.java)
        // Both fields are read again here. This runs right after vetifyInput on the same click, so
        // the values are the ones just validated.
        val oldPassWord = requireView().findViewById<PasswordEditText>(R.id.et_old_password).getPassWord()
        val newPassword = requireView().findViewById<PasswordEditText>(R.id.et_new_password).getPassWord()
        val request = RequestResetPassWordEntity(oldPassWord, newPassword)

        // Tied to the view lifecycle: destroying the view cancels the coroutine, and the steps
        // after the current suspension point are skipped, except the restart once the session is cleared.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The response is not inspected; success means the call returned without throwing.
                api.resetPassword(
                    AppConfig.authorizationHeader,
                    request
                )

                Toast.makeText(
                    FocusApp.instance(),
                    requireContext().getString(R.string.reset_password_success),
                    Toast.LENGTH_SHORT
                )
                    .show()
                // The session is cleared before the one-second pause, so it is already empty while
                // the success toast is on screen.
                UserSession.clear()
                // NonCancellable lets the pause and the restart finish even if the view is
                // destroyed during the delay, which would otherwise cancel the launch.
                withContext(NonCancellable) {
                    delay(1000)

                    // Activities and services are finished before SignInActivity is started, so
                    // the sign-in screen is launched after the old screens have been told to
                    // close.
                    FocusApp.instance().finishAllActivity()
                    FocusApp.instance().finishAllService()
                    val appCtx = FocusApp.instance()
                    val intent = Intent(
                        FocusApp.instance(),
                        SignInActivity::class.java
                    )
                    // The intent is started from the application context rather than an activity,
                    // and Android needs FLAG_ACTIVITY_NEW_TASK for that.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // An empty Bundle is attached, so the sign-in screen receives no extras from
                    // here.
                    intent.putExtras(Bundle())
                    appCtx.startActivity(intent)
                }


            } catch (e: Throwable) {
                // Catching Throwable also catches the cancellation thrown from the request, so that path
                // goes through handleError too.
                ErrorHandler.handleError(e)
            } finally {
                // On success this runs only after the NonCancellable block completes, so the
                // loading indicator stays visible through the one-second pause and the restart.
                hideLoading()
            }
        }
    }


}
