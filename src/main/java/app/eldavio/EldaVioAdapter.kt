/*
 * Builds one pager page per unit in the course details, showing that unit's courses in a list
 * fragment and titling the tab with the unit name, shortened when long.
 */
package app.eldavio

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import androidx.fragment.app.FragmentStatePagerAdapter

import app.elvodor.UnitCourseListFragment
import app.common2.getString as getString2

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.CourseUnitDetails

class EldaVioAdapter(
    fragmentManager: FragmentManager,
    val data: CourseUnitDetails
): FragmentStatePagerAdapter(fragmentManager) {
  override fun getItem(position: Int): Fragment {
    // A unit without a course list gets an empty list, and the list is copied into a new ArrayList
    // before it is passed on.
    return UnitCourseListFragment.newInstance(ArrayList(data.content?.get(position)?.courseList?: ArrayList()))
  }

  override fun getCount(): Int {
    return data.content?.size?: 0
  }

  override fun getPageTitle(position: Int): CharSequence? {
    var title = data.content?.get(position)?.unitName?: getString2(R.string.unknow)
    // A name of 9 or more characters shows only its first 7 plus three dots, so a 12-character
    // name is shown as 10 characters.
    if (title.length > 8) {
      title = title.substring(0, 7) + "..."
    }
    return title
  }
}
