/*
 * Builds the settings home screen, where each row either starts a separate activity or moves
 * within the settings navigation graph through the generated SettingMainDirections actions.
 * onViewCreated wires every row, then initActiveView asks the active-event repository for the
 * stage in a coroutine tied to the view, and the result decides whether the invite-code row shows.
 * The invite-code row picks its target from the repository's dateEvent when clicked, not when the
 * view is built. Sign-out passes through a debounced button and a confirmation dialog, then clears
 * the user session and opens the sign-in screen.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.umeng.analytics.MobclickAgent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.ServerConfig
import app.di.UserSession
import app.media.player.ErrorHandler
import app.media.player.buryPoint
import app.common2.AppConfig
import tech.velvivan.focusnow.data.entity.DateEvent
import app.domain.repository.ActiveEventRepository
import tech.velvivan.focusnow.invite.activity.FocusExperienceFindTreasureActivity
import tech.velvivan.focusnow.invite.activity.FocusInviteActivity
import tech.velvivan.focusnow.login.activity.AccountLogoutActivity
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.main.UserAgreementActivity
import tech.velvivan.focusnow.setting.ui.activity.SettingActivity
import tech.velvivan.focusnow.setting.ui.activity.UserSettingActivity

class SettingMainFragment : SettingBaseFragment() {

    /**
     * Injected lazily by Koin, so the first use resolves it, and both the invite-code click
     * handler and initActiveView read the same instance.
     */
    private val activeEventRepository: ActiveEventRepository
            by inject()

    override fun getNavigationTitle(): String = getString(R.string.setting)

    override fun getLayoutId(): Int = R.layout.fragment_setting_main

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The logout row is shown only when AppConfig reports a non-overseas build; its click
        // listener below is set either way, but a GONE view receives no clicks.
        requireView().findViewById<View>(R.id.setting_account_logout).visibility =
            if (!AppConfig.isOverseas()) View.VISIBLE else View.GONE
        requireView().findViewById<FrameLayout>(R.id.setting_personal_info).setOnClickListener {
            requireContext().startActivity(Intent(requireContext(),UserSettingActivity::class.java))
        }
        requireView().findViewById<FrameLayout>(R.id.setting_safe).setOnClickListener {
            findNavController().navigate(SettingMainDirections.toSafeSetting())
        }
        requireView().findViewById<FrameLayout>(R.id.setting_account_logout).setOnClickListener {
            requireContext().startActivity(Intent(requireContext(),AccountLogoutActivity::class.java))
        }
        requireView().findViewById<FrameLayout>(R.id.setting_bind_social).setOnClickListener {
            findNavController().navigate(SettingMainDirections.toSettingBindSocial())
        }
        requireView().findViewById<FrameLayout>(R.id.setting_service_statement).setOnClickListener {
            // The three agreement rows share UserAgreementActivity and differ only in the title
            // extra and the page path appended to ServerConfig.staticUrl().
            requireContext().startActivity(Intent(requireContext(), UserAgreementActivity::class.java).putExtras(bundleOf(
                "title" to "用户协议",
                "url" to ServerConfig.staticUrl() + "terms/index.html"
            )))
        }

        requireView().findViewById<FrameLayout>(R.id.setting_privacy_statement).setOnClickListener {
            requireContext().startActivity(Intent(requireContext(), UserAgreementActivity::class.java).putExtras(bundleOf(
                "title" to "隐私政策",
                "url" to ServerConfig.staticUrl() + "privacy/index.html"
            )))
        }
        requireView().findViewById<FrameLayout>(R.id.setting_child_statement).setOnClickListener {
            requireContext().startActivity(Intent(requireContext(), UserAgreementActivity::class.java).putExtras(bundleOf(
                "title" to "儿童隐私政策",
                "url" to ServerConfig.staticUrl() + "child_privacy/index.html"
            )))
        }
        requireView().findViewById<FrameLayout>(R.id.setting_common_question).setOnClickListener {
            findNavController().navigate(SettingMainDirections.toSettingCommonQuestion())
        }
        requireView().findViewById<FrameLayout>(R.id.setting_feedback).setOnClickListener {
            findNavController().navigate(SettingMainDirections.toSettingFeedback())
        }
        requireView().findViewById<FrameLayout>(R.id.setting_about).setOnClickListener {
            findNavController().navigate(SettingMainDirections.toSettingAbout())
        }
        requireView().findViewById<FrameLayout>(R.id.setting_invite_code).setOnClickListener {
            buryPoint("setting-BindCode")
            // Read at click time, so a dateEvent loaded after the view was built is still
            // honoured.
            val dateEvent: DateEvent? = activeEventRepository.dateEvent
            // isNullOrEmpty is true for a null dateEvent as well as for a null or empty
            // activeCode, so with no event data the user goes to FocusInviteActivity.
            if (dateEvent?.activeCode.isNullOrEmpty()) {
                // context?.let skips the launch if the fragment is no longer attached when the
                // click arrives.
                context?.let { ctx ->
                    ctx.startActivity(
                        Intent(
                            ctx,
                            FocusInviteActivity::class.java
                        )
                    )
                }
            } else {
                context?.let { ctx ->
                    ctx.startActivity(
                        Intent(
                            ctx,
                            FocusExperienceFindTreasureActivity::class.java
                        )
                    )
                }
            }
        }
        initActiveView()
        // The 200 ms window from btnClickedDuration stops a quick double tap from opening two
        // confirmation dialogs.
        requireView().findViewById<View>(R.id.sign_out_btn).setOnClickListener(DebouncedClickListener(btnClickedDuration) {
            confirmSignOut()
        })

        requireView().findViewById<AppCompatTextView>(R.id.title_version).text =
            getString(R.string.app_version, "3.9.0")
    }

    // Shows or hides the invite-code entry depending on the active-event state
    private fun initActiveView() {
        // viewLifecycleOwner's scope cancels the request when the view is destroyed, so
        // requireView() after getStage resumes runs while the view still exists.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                activeEventRepository.getStage()
                requireView().findViewById<View>(R.id.setting_invite_code)
                    .setVisibility(View.VISIBLE)
            } catch (e: Exception) {
                // Cancellation is rethrown so that destroying the view ends the coroutine instead
                // of being treated as a server error.
                if (e is CancellationException) throw e
                val task = ErrorHandler.toErrorInfo(e)
                timber.log.Timber.d("ExpCode:${task.exceptionCode}")
                // Only a 500 error whose message contains one of these two codes changes
                // visibility; any other failure leaves the row as the layout declares it.
                if (task.exceptionCode == 500 && task.errorMessage.contains("70010005")) {
                    requireView().findViewById<FrameLayout>(R.id.setting_invite_code)
                        .setVisibility(View.GONE)
                }
                if (task.exceptionCode == 500 && task.errorMessage.contains("70010003")) {
                    requireView().findViewById<FrameLayout>(R.id.setting_invite_code)
                        .setVisibility(View.VISIBLE)
                }
            }
        }
    }

    private fun confirmSignOut() {
        // The cast throws unless the fragment is hosted by SettingActivity.
        val activity = activity as SettingActivity
        val contentView =
            layoutInflater.inflate(R.layout.dialog_confirm_unband_wechat, null)
        contentView.findViewById<TextView>(R.id.content).text =
            getString(R.string.confirm_exit_account)
        // The dialog is built on the hosting activity, not on the fragment's context.
        val builder = MaterialDialog(activity)
        val createDialog = builder
            .customView(view = contentView)
            .cancelable(true)
        // Clearing the window background leaves only the inflated layout visible around the dialog
        // content.
        createDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        createDialog.show()
        val cancelView = contentView.findViewById<TextView>(R.id.unbind_wechat_left)
        val okView = contentView.findViewById<TextView>(R.id.unbind_wechat_right)

        // The left button performs the sign-out: it dismisses the dialog first, clears
        // UserSession, calls quitApp, ends the Umeng analytics profile, and then opens
        // SignInActivity.
        cancelView.setOnClickListener {
            createDialog.dismiss()
            UserSession.instance.clear()
            FocusApp.AppContextHolder.instance.quitApp()
            MobclickAgent.onProfileSignOff()
            val loginIntent = Intent(activity, SignInActivity::class.java)
            loginIntent.putExtras(Bundle().apply { })
            startActivity(loginIntent)
        }
        // The right button only closes the dialog and keeps the user signed in.
        okView.setOnClickListener { createDialog.dismiss() }
    }

    /**
     * Runs action only when more than delayMillis has passed since the last accepted click. With a
     * 200 ms delay, a click at 1000 fires, a click at 1150 is ignored (150 is not more than 200),
     * and a click at 1201 fires. Ignored clicks do not move the reference time.
     */
    class DebouncedClickListener(
        private val delayMillis: Long,
        private val action: () -> Unit // 点击事件逻辑
    ) : View.OnClickListener {
        /**
         * Starts at 0, so the first click always passes, because the current epoch time far
         * exceeds any small delay.
         */
        private var lastClickTime: Long = 0
        override fun onClick(v: View?) {
            val currentTime = System.currentTimeMillis()
            // The comparison is strict, so a click exactly delayMillis after the last accepted one
            // is still ignored.
            if (currentTime - lastClickTime > delayMillis) { // 判断时间间隔
                lastClickTime = currentTime
                action()
            }
        }
    }

    companion object {
        /**
         * Used as delayMillis for the sign-out button, in milliseconds.
         */
        private const val btnClickedDuration = 200L // 点击间隔时间
    }
}
