package tech.velvivan.focusnow.setting.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import tech.velvivan.focusnow.R

/** The about page that SettingMainFragment opens (toSettingAbout): the app's name and installed version. */
class SettingAboutFragment : SettingBaseFragment() {

    override fun getNavigationTitle(): String = getString(R.string.setting_about)

    override fun getLayoutId() = R.layout.fragment_setting_about

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<TextView>(R.id.tv_about_version).text = getString(R.string.app_version, version)
    }
}
