package tech.velvivan.focusnow.setting.ui.fragment

import app.setting.ui.SettingTitleFragment

/**
 * Base of the pages hosted by SettingActivity and UserSettingActivity: the page's navigation title
 * goes to the host's title bar through SettingTitleFragment.
 */
abstract class SettingBaseFragment : SettingTitleFragment() {

    abstract fun getNavigationTitle(): String

    override fun getTitle(): String = getNavigationTitle()

    fun hideLoading() = dismissLoading()
}
