/*
 * Pages through daily report items, giving each page a DailyReportFragment built from the item at
 * that position.
 */
package app.report.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.focus.trainrecord.DailyReportFragment
import tech.velvivan.focusnow.domain.model.DailyReport

class DailyReportPagerAdapter(
        fragmentManager: FragmentManager,
        private val typeList: List<DailyReport.DailyReportItem>
) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Called only when the manager holds no fragment for this position yet.
     */
    override fun getItem(position: Int): Fragment {
        return DailyReportFragment.newInstance(typeList[position])
    }

    override fun getCount(): Int = typeList.size

}
