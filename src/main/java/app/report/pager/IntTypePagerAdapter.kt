package app.report.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import c.n.a.p_2
import app.brisano.FocusTrainItemFragment

class IntTypePagerAdapter(
	childFmManager: FragmentManager,
	private val typeList: List<Int>,
)
	: p_2(childFmManager) {

	/**
	 * Each page gets a new fragment for the Int at that position. An out-of-range position throws.
	 */
	override fun a(position: Int): Fragment {
		return FocusTrainItemFragment.newInstance(typeList[position])
	}

	override fun getCount() = typeList.size

}
