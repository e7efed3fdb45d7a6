/*
 * Base fragment for settings screens. On view creation it pushes the subclass's title and a back
 * handler into the host activity's navigation bar, then defers to BaseFragment for the view
 * itself.
 */
package app.setting.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import androidx.navigation.fragment.NavHostFragment
import tech.velvivan.focusnow.setting.ui.activity.SettingActivity
import tech.velvivan.focusnow.setting.ui.activity.UserSettingActivity

abstract class SettingTitleFragment : BaseFragment() {

    abstract fun getTitle(): String


    /**
     * Nothing to do on first launch; subclasses may override this.
     */
    override fun onFirstLaunch() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The back button finishes the activity only when NavHostFragment.findNavController(this).navigateUp() returns false.
        setupTitleBar(getTitle()) {
            if(!NavHostFragment.findNavController(this).navigateUp()) requireActivity().finishAfterTransition()
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Only SettingActivity and UserSettingActivity hosts are updated, each with no right-side
     * action (null). Any other host leaves its title bar unchanged.
     */
    fun setupTitleBar(
        title: String,
        leftBtnListener: View.OnClickListener,
    ) {
        val activity = requireActivity()
        if (activity is SettingActivity) {
            activity.setNavigation(title, leftBtnListener, null)
        } else if (activity is UserSettingActivity) {
            activity.setNavigation(title, leftBtnListener, null)
        }

    }
}
