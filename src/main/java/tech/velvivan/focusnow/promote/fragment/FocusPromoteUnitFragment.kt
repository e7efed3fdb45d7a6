package tech.velvivan.focusnow.promote.fragment

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import app.base.BaseFragment
import app.eldavio.EldaVioAdapter
import app.promote.viewmodel.PromoteUnitViewModel
import app.rxlife.subscribe
import com.google.android.material.tabs.TabLayout
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar

/**
 * The units of one course: a tab per unit, each page listing that unit's videos
 * (UnitCourseListFragment through EldaVioAdapter). The course id comes in the "id" argument.
 */
class FocusPromoteUnitFragment : BaseFragment() {

    private val unitViewModel: PromoteUnitViewModel by viewModel()

    override fun getLayoutId(): Int = R.layout.focus_promote_unit_fragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.focus_ic_nav_bar_back, View.OnClickListener {
                // The unit page is the start destination when opened from the home screen.
                if (!findNavController().popBackStack()) {
                    requireActivity().finishAfterTransition()
                }
            })
            setCenterVisibility(View.VISIBLE)
            setCenterContent(getString(R.string.promote_unit_title))
        }
        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        view.findViewById<TabLayout>(R.id.tb_indicator).apply {
            tabMode = TabLayout.MODE_SCROLLABLE
            setupWithViewPager(pager)
        }
        unitViewModel.unitDetails.getValueSubject().subscribe(viewLifecycleOwner) { details ->
            pager.adapter = EldaVioAdapter(childFragmentManager, details)
        }
        unitViewModel.getUnitDetails(requireArguments().getInt("id", -1))
    }
}
