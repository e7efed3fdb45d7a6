/*
 * Pages through a list of integer types, with one FocusTrainItemFragment per entry; the page count
 * is the list size.
 */
package app.report.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.brisano.FocusTrainItemFragment

class IntTypePagerAdapter(
	childFmManager: FragmentManager,
	private val typeList: List<Int>,
)
	: FragmentPagerAdapter(childFmManager) {

	override fun getItem(position: Int): Fragment {
		return FocusTrainItemFragment.newInstance(typeList[position])
	}

	override fun getCount() = typeList.size

}
