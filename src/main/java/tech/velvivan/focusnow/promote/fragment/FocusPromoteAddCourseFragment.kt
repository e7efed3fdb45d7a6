/*
 * Shows the courses of one textbook category as a tabbed ViewPager, with one page per subject, and
 * lets the user switch category or open a course. Each onResume shows a loading dialog and asks
 * the view model to load courses and categories. Every non-null value of selectedCategory sets the
 * nav bar's right button to the category name and rebuilds the pager for that category id.
 * Choosing a category in the wheel dialog writes selectedCategory, which sends control back
 * through that subscription. Clicking a course saves the current page in currentIndicatorItemIndex
 * and navigates to the unit screen or the detail screen.
 */
package tech.velvivan.focusnow.promote.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import app.recycler.ItemAdapter
import app.recycler.ItemViewHolder
import app.recycler.setItemClickListener
import app.android.ui.dp2px
import app.android.ui.showToast
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import tech.velvivan.focusnow.component.FocusBottomWheelViewDialog
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.data.entity.Category
import tech.velvivan.focusnow.data.entity.Course
import tech.velvivan.focusnow.homework.widget.WheelView
import app.course.setCourseIcon as LinkCourseIcon
import app.promote.viewmodel.AddCourseViewModel
import app.eldavio.CourseItemDecoration
import tech.velvivan.focusnow.ui.dialog.FocusLoadingDialog
import tech.velvivan.rxlife.subscribeSingle

class FocusPromoteAddCourseFragment : BaseFragment() {

    /**
     * A new adapter is assigned on every setupViewPager call, so this always refers to the pager
     * for the latest category.
     */
    private var pagerAdapter: PagerAdapter? = null

    /**
     * Lazy, so the dialog is first built in onResume, after the fragment has an activity.
     */
    private val loadingDialog by lazy {
        FocusLoadingDialog(requireActivity())
    }

    override fun getLayoutId(): Int {
        return R.layout.focus_promote_add_course
    }

    private val mViewModel: AddCourseViewModel by viewModel()

    /**
     * A value of -1 means no page has been chosen yet. The tap argument or an item click sets it,
     * and setupViewPager falls back to 0. Because it is a fragment field and not tied to the view,
     * a saved value is still there when the view is rebuilt after returning from a course screen.
     */
    private var currentIndicatorItemIndex = -1

    /**
     * The wheel items are read from categories only when the dialog is first used, so later
     * changes to the category list do not reach this dialog. If categories has no value yet, the
     * wheel starts empty.
     */
    private val categoryWheelViewDialog: FocusBottomWheelViewDialog by lazy {
        val wheelViewItems = ArrayList<String>()
        mViewModel.categories.getValue()
            ?.forEach { category -> wheelViewItems.add(category.textbookCategoryName) }
        val dialog = FocusBottomWheelViewDialog(requireActivity(), wheelViewItems)
        return@lazy dialog
    }

    /**
     * Holds the last category name reported by the wheel. The OK button looks the category up by
     * this name.
     */
    private var wheelViewSelectedItemString: String = FocusApp.instance.getString(R.string.ren_jiao)

    //加载Indicator
    private fun setupIndicator() {
        // Tab titles come from the adapter's getPageTitle, and setupWithViewPager keeps the tabs
        // in step when the pager's adapter is replaced.
        requireView().findViewById<TabLayout>(R.id.tb_indicator).apply {
            tabMode = TabLayout.MODE_SCROLLABLE
            setupWithViewPager(requireView().findViewById(R.id.view_pager))
        }
    }

    //设置导航
    private fun setupNav() {
        requireView().findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(
                R.drawable.focus_ic_nav_bar_back,
                View.OnClickListener {
                    // popBackStack returns false when this is the graph's only entry. In that case
                    // the whole activity is closed instead.
                    if (!findNavController().popBackStack()) {
                        requireActivity().finishAfterTransition()
                    }
                })
            setRightButtonVisibility(View.GONE)
            setCenterVisibility(View.VISIBLE)
            setCenterContent(context.getString(R.string.add_course))
        }
    }

    //设置ViewPager
    private fun setupViewPager(categoryId: Int) {
        Timber.i("set up view pager and categoryId is $categoryId")
        pagerAdapter = object : PagerAdapter() {
            // Maps subject keys to display names. A page position is turned into a key through
            // keys.toList(), so the map's iteration order sets the tab order. Example: with
            // {3:"English", 5:"Math"} and a tap argument of "Math", the index becomes 1.
            val indicators = mViewModel.getCourseSubjectNames(categoryId)

            init {
                arguments?.getString("tap")?.let { tap ->
                    if (currentIndicatorItemIndex == -1) {
                        // Takes the position of the first indicator entry whose name equals the "tap"
                        // argument, or -1 when nothing matches. This runs only while the index is
                        // still -1, so a page saved by an item click wins over the argument.
                        currentIndicatorItemIndex =
                            indicators.entries.indexOfFirst { it.value == tap }
                        Timber.i("currentIndicatorItemIndex is $currentIndicatorItemIndex")
                    }
                }
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun getCount(): Int {
                // There is one page per subject key.
                return indicators.keys.size
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return indicators[indicators.keys.toList()[position]]
            }

            @SuppressLint("SetTextI18n")
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Courses are filtered by this page's subject key together with the category id.
                // An empty result gives the placeholder page below.
                val filteredCourses = mViewModel.getFilteredCourses(
                    indicators.keys.toList()[position], categoryId
                )
                Timber.i("init item view and position id is ${indicators.keys.toList()[position]} course size is ${filteredCourses.size}")
                //无课程的情况
                if (filteredCourses.isNullOrEmpty()) {
                    // The placeholder is wrapped in a FrameLayout that fills the page (-1 is
                    // MATCH_PARENT) and has 15dp of bottom padding. The returned view is also the
                    // page key, so isViewFromObject's identity check and destroyItem's removeView
                    // both work on it.
                    val fakeContainer = FrameLayout(requireContext()).apply {
                        layoutParams = ViewGroup.LayoutParams(-1, -1)
                    }
                    val noCourseView = LayoutInflater.from(requireContext()).inflate(
                        R.layout.focus_no_course_layout,
                        null, false
                    ) as FrameLayout
                    fakeContainer.addView(noCourseView)
                    fakeContainer.setPadding(0, 0, 0, dp2px(15F))
                    container.addView(fakeContainer)
                    return fakeContainer
                } else {
                    //Recycler View
                    val mRecyclerView = RecyclerView(container.context).apply {
                        layoutParams = ViewGroup.LayoutParams(-1, -1)
                    }
                    mRecyclerView.adapter =
                        ItemAdapter<Course>(R.layout.focus_promote_add_course_item, onBind = { holder: ItemViewHolder<Course>, it: Course -> with(holder) {
                            // The group_tap views are shown only for courses the user has already
                            // added.
                            containerView!!.findViewById<Group>(R.id.group_tap).visibility =
                                if (it.userAdded) View.VISIBLE else View.GONE
                            containerView!!.findViewById<TextView>(R.id.tv_title).text =
                                it.gradeName
                            containerView!!.findViewById<TextView>(R.id.tv_category).text =
                                it.textbookCategoryName
                            containerView!!.findViewById<TextView>(R.id.tv_title).text =
                                it.textbookName
                            containerView!!.findViewById<TextView>(R.id.tv_category).text =
                                it.textbookCategoryName

                            // Sets the item's icon from the course into the iv_bg view.
                            LinkCourseIcon(
                                it, containerView!!.findViewById(R.id.iv_bg)
                            )
                        } }).apply { submitList(filteredCourses) }.setOnCreate { holder, _ ->
                            setItemClickListener(
                                holder,
                                holder.containerView!!.findViewById(R.id.root_view)
                            ) { course ->
                                //把现在的index存起来
                                Timber.i("on item clicked")
                                // position is the page this adapter item was built for.
                                // setupViewPager restores it when the view comes back.
                                currentIndicatorItemIndex = position
                                // Added courses open the unit screen and all other courses open
                                // the detail screen. Both receive course.id.
                                findNavController().navigate(
                                    when (course.userAdded) {
                                        true -> {
                                            //可以进入的课程(已添加)
                                            FocusPromoteAddCourseFragmentDirections.actionFocusPromoteAddCourseFragmentToFocusPromoteUnitFragment(
                                                course.id
                                            )
                                        }
                                        false -> {
                                            //跳转到处理未添加的课程
                                            FocusPromoteAddCourseFragmentDirections.actionFocusPromoteAddCourseFragmentToFocusPromoteCourseDetailFragment(
                                                course.id
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    mRecyclerView.layoutManager = LinearLayoutManager(container.context)
                    mRecyclerView.addItemDecoration(CourseItemDecoration())
                    container.addView(mRecyclerView)
                    return mRecyclerView
                }
            }
        }
        requireView().findViewById<ViewPager>(R.id.view_pager).apply {
            adapter = pagerAdapter
            // This branch runs when neither a click nor a matching tap argument set the index. An
            // unmatched tap also leaves -1 from indexOfFirst, so the pager opens on the first tab.
            if (currentIndicatorItemIndex == -1) {
                currentIndicatorItemIndex = 0
            }
            setCurrentItem(currentIndicatorItemIndex)
        }
    }

    //显示教学体系/学科 的Dialog
    @SuppressLint("SetTextI18n")
    private fun showEducationCategoryDialog() {
        Timber.i("show dialog ")
        // default selected category
        val defaultPosition =
            mViewModel.categories.requireValue().indexOf(mViewModel.selectedCategory.getValue())
        Timber.i("showEducationCategoryDialog default position is $defaultPosition")
        //WheelView
        categoryWheelViewDialog.findViewById<WheelView<String>>(R.id.wv_setting_picker)
            .setOnItemSelectedListener { _, item, _ ->
                wheelViewSelectedItemString = item
            }
        categoryWheelViewDialog.findViewById<TextView>(R.id.tv_left_title)?.apply {
            text = context.getString(R.string.switch_version)
        }
        // first throws NoSuchElementException if no category has the stored name. Writing
        // selectedCategory triggers the subscription in onViewCreated, which rebuilds the pager
        // for the new category.
        categoryWheelViewDialog.findViewById<TextView>(R.id.tv_ok_button)?.setOnClickListener {
            categoryWheelViewDialog.cancel()
            mViewModel.categories.requireValue().first {
                it.textbookCategoryName == wheelViewSelectedItemString
            }.let { mViewModel.selectedCategory.setValue(it) }
        }
        categoryWheelViewDialog.show()
        // select the default item once the dialog is shown
        categoryWheelViewDialog.findViewById<WheelView<String>>(R.id.wv_setting_picker).apply {
            // The selection is posted so it runs after the shown dialog has laid out its wheel.
            post { setSelectedPosition(defaultPosition, true) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("onDestroy")
    }

    override fun onResume() {
        super.onResume()
        // The dialog is shown on every resume and dismissed in finally, whether the load succeeds
        // or fails.
        loadingDialog.show()
        lifecycleScope.launch {
            try {
                mViewModel.getAllCoursesAndCategory()
            } catch (throwable: Throwable) {
                Timber.e(throwable)
                // The activity?.let check skips the toast if the fragment has already been
                // detached when the failure arrives.
                activity?.let {
                    it.showToast(getString(R.string.fetch_course_info_failed))
                }
            } finally {
                loadingDialog.dismiss()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupNav()
        setupIndicator()
        // The subscription is tied to viewLifecycleOwner, so it ends with the view. A null
        // category only dismisses the loading dialog, while a non-null one also rewires the right
        // button and rebuilds the pager.
        mViewModel.selectedCategory.getValueSubject().subscribeSingle(viewLifecycleOwner) { category: Category? ->
            loadingDialog.dismiss()
            if (category != null) {
                requireView().findViewById<FocusNavigationBar>(R.id.nav_bar).setRightButtonTextColorAndListener(category.textbookCategoryName,
                    View.OnClickListener {
                        showEducationCategoryDialog()
                    },
                    ContextCompat.getColor(requireContext(), R.color.focusColor10)
                )
                setupViewPager(category.textbookCategoryId)
            }
        }
    }
}
