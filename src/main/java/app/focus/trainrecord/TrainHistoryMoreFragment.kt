/*
 * Shows a pager with one page for each of three train-record types, and moves between pages
 * through a tab indicator rather than by swiping. onViewCreated turns off pager scrolling, hands
 * the type list to IntTypePagerAdapter and links tab selection to setCurrentItem. It then opens on
 * the last type.
 */
package app.focus.trainrecord

import android.os.Bundle
import android.view.View
import app.base.BaseFragment
import focus.app.dialog.ScrollListener
import app.report.pager.IntTypePagerAdapter
import kotlinx.android.synthetic.main.focus_fragment_train_history_more.*
import tech.velvivan.focusnow.R

class TrainHistoryMoreFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.focus_fragment_train_history_more

    override fun onFirstLaunch() {

    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Pager scrolling is switched off, so the indicator listener below is the path that
        // changes pages.
        badViewPager.setScrollEnable(false)

        val types = listOf<Int>(TYPE_1, TYPE_2, TYPE_3)
        badViewPager.adapter = IntTypePagerAdapter(childFragmentManager, types)
        // Tab titles are read from the train_record_list string array in order, so its entries
        // line up by index with TYPE_1, TYPE_2 and TYPE_3 in types.
        indicator.setTabs(listOf(2, 2, 2), resources.getStringArray(R.array.train_record_list).toList())
        indicator.setTabSelectedListener(object : ScrollListener {
            override fun onScrolled(position: Int, offset: Int) {
                badViewPager.setCurrentItem(position)
            }
        })

        if (types.isNotEmpty()) {
            // With three types, this opens at index 2 (TYPE_3) and keeps 2 pages offscreen, so
            // pages 0 and 1 stay alive beside it.
            badViewPager.setCurrentItem(types.size - 1)
            badViewPager.offscreenPageLimit = types.size - 1
        }
    }

    companion object {
        const val TRAIN_TYPE_KEY = "TRAIN_TYPE"
        const val TYPE_1 = 1
        const val TYPE_2 = 2
        const val TYPE_3 = 3
        const val TYPE_7 = 7
    }
}
