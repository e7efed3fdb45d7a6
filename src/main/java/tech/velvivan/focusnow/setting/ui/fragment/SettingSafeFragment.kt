/*
 * Builds the account security settings screen. Once the base fragment has created the view, the
 * phone and password rows are wired to navigation actions. The phone number text is filled in from
 * the current session.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.fragment.findNavController

import app.common2.maskMiddle
import app.di.UserSession

import tech.velvivan.focusnow.R

class SettingSafeFragment : SettingBaseFragment() {

    override fun getNavigationTitle(): String {
        return getString(R.string.setting_safe)
    }

    override fun getLayoutId(): Int {
        return R.layout.focus_fragment_setting_safe_layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both listeners are attached after super.onViewCreated, which lets the base fragment set
        // up the view first.
        requireView().findViewById<FrameLayout>(R.id.setting_bind_phone).setOnClickListener(this::onBindPhoneClick)
        requireView().findViewById<FrameLayout>(R.id.setting_change_password).setOnClickListener(this::onChangePasswordClick)

        // A missing session and a null phone both become an empty string, so the single isEmpty
        // check below handles both cases.
        val phoneNum = UserSession.getUserInfo()?.phone ?: ""

        if (!TextUtils.isEmpty(phoneNum)) {
            // If there is no phone, tv_phone_num keeps whatever text the layout gives it.
            val maskMiddle = maskMiddle(phoneNum)

            requireView().findViewById<AppCompatTextView>(R.id.tv_phone_num).text = maskMiddle
        }
    }

    private fun onBindPhoneClick(v: View) {
        findNavController().navigate(SettingSafeDirections.actionToBindedPhone())
    }

    private fun onChangePasswordClick(v: View) {
        findNavController().navigate(SettingSafeDirections.actionToPassword())
    }
}
