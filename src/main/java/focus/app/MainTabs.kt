/*
 * Holds the main screen's tab fragments and tab views, both built lazily on first access. Entries
 * pair by index, so fragment i belongs to tab view i.
 */
package focus.app

import android.view.View
import app.elvodor.PromoteHomeFragment
import app.base.BaseFragment
import app.homework.main.HomeWorkMainFragment
import app.setting.ui.AboutMineFragment
import app.train.chain.TrainTaskPlanFragment
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity

class MainTabs(private val activity: BaseActivity) {
  val fragments: Array<BaseFragment> by lazy {
    arrayOf(
      TrainTaskPlanFragment(),
      HomeWorkMainFragment(),
      PromoteHomeFragment(),
      AboutMineFragment()
    )
  }

  /**
   * The activity's content view must already be set, since findViewById runs on first access.
   */
  val tabViews: Array<View> by lazy {
    arrayOf(
      activity.findViewById(R.id.tv_train),
      activity.findViewById(R.id.tv_homework),
      activity.findViewById(R.id.tv_promote),
      activity.findViewById(R.id.tv_mine),
    )
  }
}
