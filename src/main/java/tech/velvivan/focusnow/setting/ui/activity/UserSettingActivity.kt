/*
 * Uses the same host layout, activity_settings, as SettingActivity but binds it to
 * user_setting_nav_graph. onCreate does not touch the nav bar, so its title and buttons come from
 * the layout or from setNavigation calls.
 */
package tech.velvivan.focusnow.setting.ui.activity

import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.Navigation.findNavController
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

class UserSettingActivity : BaseActivity() {

    private lateinit var navController: NavController

    fun setNavigation(title: String, left: View.OnClickListener?, right: View.OnClickListener?) {
        Timber.i("setNavigation")
        // Does nothing if settings_nav_bar is not found in the inflated view.
        findViewById<FocusNavigationBar>(R.id.settings_nav_bar)?.apply {
            setCenterContent(title)
            setLeftButtonOnClickListener(left)
            setRightButtonOnClickListener(right)
        }
    }

    /**
     * Needs onCreate to have assigned navController; reading the lateinit before that throws.
     */
    override fun onSupportNavigateUp(): Boolean = navController.navigateUp()

    override fun onPostCreate() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        navController = findNavController(this, R.id.settings_nav_host_fragment)
        navController.setGraph(R.navigation.user_setting_nav_graph)

    }

}
