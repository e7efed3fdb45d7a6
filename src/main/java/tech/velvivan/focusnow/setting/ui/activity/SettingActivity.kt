/*
 * Hosts the settings screens in a Navigation component host. onCreate inflates activity_settings,
 * binds the controller to setting_nav_graph, and sets the nav bar's title and a back button that
 * finishes the activity. setNavigation lets any code holding this activity retitle the bar and
 * replace both button listeners afterwards.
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

class SettingActivity : BaseActivity() {

    private lateinit var navController: NavController

    fun setNavigation(title: String, left: View.OnClickListener?, right: View.OnClickListener?) {
        Timber.i("setNavigation")
        // The ?. skips all three setters when settings_nav_bar is not found in the current view.
        findViewById<FocusNavigationBar>(R.id.settings_nav_bar)?.apply {
            setCenterContent(title)
            setLeftButtonOnClickListener(left)
            setRightButtonOnClickListener(right)
        }
    }

    /**
     * Hands up navigation to the controller; navController is lateinit, so onCreate must have run
     * first.
     */
    override fun onSupportNavigateUp(): Boolean = navController.navigateUp()

    override fun onPostCreate() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        navController = findNavController(this, R.id.settings_nav_host_fragment)
        navController.setGraph(R.navigation.setting_nav_graph)

        findViewById<FocusNavigationBar>(R.id.settings_nav_bar).setLeftButtonOnClickListener {
            finish()
        }
        findViewById<FocusNavigationBar>(R.id.settings_nav_bar).setCenterContent(getString(R.string.setting))
    }

}
