/*
 * Shows whether the user's WeChat and QQ accounts are linked, and lets the user unlink them. The
 * switches are always redrawn from the session's external account list: on resume, after the
 * dialog is cancelled or declined, and after an unlink. Turning off the switch for a linked
 * provider opens a confirmation dialog. Confirming calls the view model's unlink, then reloads the
 * user info, and only then redraws the switches, so the redraw reads the refreshed session.
 * Provider code 0 is WeChat and 2 is QQ.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView

import com.zcw.togglebutton.ToggleButton

import org.koin.androidx.viewmodel.ext.android.getViewModel

import app.di.UserSession
import app.login.viewmodel.LoginViewModel
import app.mine.viewmodel.ThirdPartyBindViewModel as MineViewModel

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.setting.ui.activity.SettingActivity

class SettingSocialMediaFragment : SettingBaseFragment() {

    /**
     * LazyThreadSafetyMode.NONE skips locking, so each view model must first be read from a single
     * thread. Here that happens in click callbacks.
     */
    private val loginViewModelDelegate = lazy(LazyThreadSafetyMode.NONE) { getViewModel<LoginViewModel>() }
    private val mineViewModelDelegate = lazy(LazyThreadSafetyMode.NONE) { getViewModel<MineViewModel>() }

    private val loginViewModel: LoginViewModel by loginViewModelDelegate
    private val mineViewModel: MineViewModel by mineViewModelDelegate

    private var hostActivity: SettingActivity? = null


    override fun getNavigationTitle(): String {
        return resources.getString(R.string.setting_social_bind)
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_setting_social_bind
    }

    private fun unlink( provider: Int) {
        val unbindDialogView = layoutInflater.inflate(R.layout.dialog_confirm_unband_wechat, null)
        // Provider 0 gets the WeChat message. Any other code gets the second message.
        if (provider == 0){
            unbindDialogView.findViewById<TextView>(R.id.dialog_container).text =
                resources.getString(R.string.dialog_message_35)
        }else {
            unbindDialogView.findViewById<TextView>(R.id.dialog_container).text =
                resources.getString(R.string.dialog_message_42)
        }
        // Cancelling the dialog through back or an outside touch redraws the switches. This turns
        // the switch the user just turned off back on.
        val alertDialog = MaterialDialog(requireActivity()).customView(view = unbindDialogView,dialogWrapContent = false).cancelable(true).also {
            it.window?.setBackgroundDrawableResource(android.R.color.transparent)
            it.setOnCancelListener { updateLinkedState() }
        }
        alertDialog.show()
        val aboutLeft = unbindDialogView.findViewById<TextView>(R.id.unbind_wechat_left)
        val aboutRight = unbindDialogView.findViewById<TextView>(R.id.unbind_wechat_right)
        // The left button confirms. Because getUserInfo runs inside the unlink callback,
        // updateLinkedState sees the session only after both calls have finished.
        aboutLeft.setOnClickListener {
            alertDialog.dismiss()
            if (provider == 0) {
                mineViewModel.unlinkWechat() {
                    loginViewModel.getUserInfo() {
                        updateLinkedState()
                    }
                }
            }else {
                mineViewModel.unlinkQQ() {

                    loginViewModel.getUserInfo() {
                        updateLinkedState()
                    }
                }
            }
        }
        // The right button declines, so the switches are redrawn from the still-linked session.
        aboutRight.setOnClickListener {
            alertDialog.dismiss()
            updateLinkedState()

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the fragment is attached to a SettingActivity.
        hostActivity = activity as SettingActivity
    }

    /**
     * Returns true on the first external account whose provider code matches. With no session or
     * an empty list, it returns false.
     */
    fun isLinked(provider: Int): Boolean {
        val externalUserInfoList = UserSession.getUserInfo()?.externalList
        if (!externalUserInfoList.isNullOrEmpty()) {
            externalUserInfoList.forEach {
                if (it.provider == provider) {
                    return true
                }
            }
        }
        return false
    }

    fun updateLinkedState() {
        // Each switch follows the session's state, not the user's last tap.
        val wechatLinked = isLinked(0)
        if (wechatLinked) {
            requireView().findViewById<ToggleButton>(R.id.tb_wechat).setToggleOn()
        } else {
            requireView().findViewById<ToggleButton>(R.id.tb_wechat).setToggleOff()
        }
        val qqLinked= isLinked(2)
        if (qqLinked) {
            requireView().findViewById<ToggleButton>(R.id.tb_qq).setToggleOn()
        } else {
            requireView().findViewById<ToggleButton>(R.id.tb_qq).setToggleOff()
        }
    }

    override fun onResume() {
        super.onResume()
        updateLinkedState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // Switching a linked account off asks to unlink it (linking itself needs the WeChat/QQ
        // SDKs); cancelling the dialog puts the switch back.
        requireView().findViewById<ToggleButton>(R.id.tb_wechat).setOnToggleChanged { on -> if (!on && isLinked(0)) unlink(0) }
        requireView().findViewById<ToggleButton>(R.id.tb_qq).setOnToggleChanged { on -> if (!on && isLinked(2)) unlink(2) }
    }

    fun linkQQ() {
    }
}
