package tech.velvivan.focusnow.promote.fragment

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import tech.velvivan.focusnow.R

/**
 * Actions of promote_add_course_nav_graph leaving FocusPromoteAddCourseFragment; each carries the
 * course id as the "id" argument.
 */
object FocusPromoteAddCourseFragmentDirections {

    private class CourseAction(private val actionId: Int, private val id: Int) : NavDirections {
        override fun getActionId(): Int = actionId
        override fun getArguments(): Bundle = bundleOf("id" to id)
    }

    fun actionFocusPromoteAddCourseFragmentToFocusPromoteUnitFragment(id: Int): NavDirections =
        CourseAction(R.id.action_focusPromoteAddCourseFragment_to_focusPromoteUnitFragment, id)

    fun actionFocusPromoteAddCourseFragmentToFocusPromoteCourseDetailFragment(id: Int): NavDirections =
        CourseAction(R.id.action_focusPromoteAddCourseFragment_to_focusPromoteCourseDetailFragment, id)
}
