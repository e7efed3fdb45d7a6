/*
 * Pages through a fixed array of prebuilt fragments in ViewPager2. The count is the array size,
 * and each position returns that same fragment instance.
 */
package ui.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.base.BaseFragment

class FragmentTabAdapter(
    activity: FragmentActivity,
    private val fragments: Array<BaseFragment>
) : FragmentStateAdapter(activity) {

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }
}
