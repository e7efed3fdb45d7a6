/*
 * Hosts the mall detail navigation graph. onCreate reads GOODS_ID and ACTIVITYPHASEID from the
 * intent, defaulting each to 0. It passes them as start arguments under goodsId and
 * activityPhasedId. Up navigation is handed to the same controller.
 */
package tech.velvivan.focusnow.mall.activity

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import androidx.navigation.Navigation.findNavController

class FocusMallDetailActivity : BaseActivity() {

    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var navController: NavController

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall_detail)

        val goodsId = intent.getIntExtra("GOODS_ID", 0)
        val id = intent.getIntExtra("ACTIVITYPHASEID", 0)
        navController = findNavController(this, R.id.mall_detail_nav_host_fragment)
        // setGraph hands this bundle to the graph's start destination as its arguments.
        navController.setGraph(
            R.navigation.mall_detail_nav_graph,
            bundleOf(
                EXTRA_GOODS_ID to goodsId,
                EXTRA_ACTIVITY_PHASED_ID to id
            )
        )
    }

    companion object {
        const val EXTRA_GOODS_ID = "goodsId"
        const val EXTRA_ACTIVITY_PHASED_ID = "activityPhasedId"
    }
}
