/*
 * Hosts a navigation host fragment and installs one of three navigation graphs. The graph is
 * chosen by matching the "fragment-name" extra against fragment class names. onCreate sets the
 * layout and looks up the NavController before it parses the name, because parseFragmentTag needs
 * that controller. The "tap" or "id" extras are passed on as the graph's start arguments.
 */
package tech.velvivan.focusnow.promote.activity

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import app.log.LogUtil
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import androidx.navigation.Navigation.findNavController
import tech.velvivan.focusnow.promote.fragment.FocusPromoteAddCourseFragment
import tech.velvivan.focusnow.promote.fragment.FocusPromoteMyAllCoursesFragment
import tech.velvivan.focusnow.promote.fragment.FocusPromoteUnitFragment

class FocusPromoteActivity : BaseActivity() {

    /**
     * Assigned in onCreate before parseFragmentTag runs; reading it earlier throws.
     */
    private lateinit var navController: NavController

    fun initViews() {
    }

    private fun parseFragmentTag(fragmentTag: String) {
        LogUtil.i("FocusPromoteActivity, setUpDefaultFragment")
        // Matches fully qualified class names; any other name sets no graph, so the host has
        // nothing to show.
        when (fragmentTag) {
            FocusPromoteAddCourseFragment::class.java.name -> {
                // A missing "tap" extra forwards a null value in the start arguments.
                val tap = intent.getStringExtra("tap")
                navController.setGraph(
                    R.navigation.promote_add_course_nav_graph,
                    bundleOf("tap" to tap)
                )
            }
            FocusPromoteUnitFragment::class.java.name -> {
                // A missing "id" extra forwards -1 as the course id.
                val courseId  = intent.getIntExtra("id",-1)
                navController.setGraph(
                    R.navigation.promote_unit_nav_graph,
                    bundleOf("id" to courseId)
                )
            }
            FocusPromoteMyAllCoursesFragment::class.java.name -> {
                navController.setGraph(
                    R.navigation.promote_my_course_nav_graph
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.i("FocusPromoteActivity, onCreate")
        setContentView(R.layout.focus_promote_activity_layout)
        navController = findNavController(this, R.id.promote_nav_host_fragment)
        // The extra must be present; a null result fails the cast to the non-null String type and
        // onCreate throws.
        val fragmentName = intent.getSerializableExtra("fragment-name") as String
        parseFragmentTag(fragmentName)
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.i("FocusPromoteActivity, onDestroy")
    }

    override fun translucent(): Boolean {
        return true
    }
}
