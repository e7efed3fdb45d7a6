/*
 * Shows the signed-in user's bound phone number, masked by maskMiddle, on a settings screen, with
 * a button that navigates to the phone-modification destination. The number is read from
 * UserSession each time the view is created.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import tech.velvivan.focusnow.R
import app.common2.maskMiddle
import app.di.UserSession

class SettingBindedPhoneFragment : SettingBaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.focus_fragment_binded_phone_layout
    }

    override fun getNavigationTitle(): String {
        return getString(R.string.setting_safe)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val userInfo = UserSession.instance.getUserInfo()
        // A missing user info object and a missing phone both become an empty string, so the
        // checks below treat them the same way.
        val phone: String = userInfo?.phone ?: ""
        if (!TextUtils.isEmpty(phone)) {
            // With no phone, the text view keeps whatever text the layout gives it.
            requireView().findViewById<TextView>(R.id.tv_phone_num).text = maskMiddle(phone)
        }
        // also returns the same button, so the listener below is attached after its enabled state
        // and visibility are set.
        requireView().findViewById<Button>(R.id.btn_confirm_change)
            .also {
                it.isEnabled = !TextUtils.isEmpty(phone)
                it.visibility = View.INVISIBLE
            }
            .setOnClickListener {
                val action = SettingBindedPhoneDirections.actionToModifyPhone()
                findNavController().navigate(action)
            }
    }

}
