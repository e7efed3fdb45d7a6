package tech.velvivan.focusnow.promote.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.android.ui.showToast
import app.base.BaseFragment
import app.domain.repository.FocusPromoteRepository
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar
import timber.log.Timber

/**
 * A course the user has not added yet (promote_add_course_nav_graph, "id" argument): lists its
 * units, and adding it opens its unit page in place of this one.
 */
class FocusPromoteCourseDetailFragment : BaseFragment() {

    private val repository: FocusPromoteRepository by inject()

    private val courseId: Int get() = requireArguments().getInt("id")

    override fun getLayoutId(): Int = R.layout.focus_promote_course_detail

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.focus_ic_nav_bar_back, View.OnClickListener {
                findNavController().popBackStack()
            })
            setCenterVisibility(View.VISIBLE)
            setCenterContent(getString(R.string.promote2_course_detail))
        }
        lifecycleScope.launch {
            try {
                val units = repository.getCourseUnitDetails(courseId).content.orEmpty()
                view.findViewById<TextView>(R.id.tv_units).text =
                    units.joinToString("\n") { it.unitName.orEmpty() }
            } catch (e: Throwable) {
                Timber.e(e)
                activity?.showToast(getString(R.string.fetch_course_info_failed))
            }
        }
        view.findViewById<View>(R.id.btn_add_course).setOnClickListener { addCourse(it) }
    }

    private fun addCourse(button: View) {
        button.isEnabled = false
        lifecycleScope.launch {
            try {
                repository.addCourse(listOf(courseId))
                findNavController().navigate(
                    R.id.action_focusPromoteCourseDetailFragment_to_focusPromoteUnitFragment,
                    bundleOf("id" to courseId)
                )
            } catch (e: Throwable) {
                Timber.e(e)
                button.isEnabled = true
                activity?.showToast(getString(R.string.promote2_add_course_failed))
            }
        }
    }
}
