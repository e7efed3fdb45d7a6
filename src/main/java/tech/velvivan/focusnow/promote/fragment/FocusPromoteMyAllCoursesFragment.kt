/*
 * Shows the user's enrolled courses under math, physics and chemistry tabs, with a placeholder and
 * an add-course prompt when the chosen tab has none. Each resume asks the view model to reload
 * courses, and its value subject pushes every result into setupCourse for whichever tab is
 * selected. Tab clicks update the selected flags and text colors, then re-render from the view
 * model's cached value. Both add buttons pick a "tap" string from the user's grade and the
 * selected tab, open the add-course screen in FocusPromoteActivity and finish this activity, while
 * tapping a course opens its unit screen.
 */
package tech.velvivan.focusnow.promote.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.focus_promote_course_item.*
import kotlinx.android.synthetic.main.focus_promote_my_all_courses.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.base.BaseFragment
import app.di.UserSession
import app.reward.analytics.trackAction
import tech.velvivan.focusnow.data.entity.Course
import tech.velvivan.focusnow.data.entity.Subject
import tech.velvivan.focusnow.promote.activity.FocusPromoteActivity
import app.eldavio.CourseItemDecoration
import app.course.setCourseIcon
import app.promote.viewmodel.MyPromoteCourseViewModel
import tech.velvivan.focusnow.utility.SpanUtils
import app.rxlife.subscribe
import app.recycler.ItemAdapter
import app.recycler.ItemViewHolder
import app.recycler.setItemClickListener
import app.log.LogUtil

/**
 * Views are reached through Kotlin synthetic properties on the fragment layout, so they are only
 * usable while the view exists, from onViewCreated onward.
 */
class FocusPromoteMyAllCoursesFragment : BaseFragment() {
    /**
     * The host must be a BaseActivity or the cast throws on first use; it supplies colors and the
     * list's layout manager.
     */
    private val hostActivity by lazy {
        activity as BaseActivity
    }

    /**
     * Koin resolves the view model scoped to this fragment.
     */
    private val mViewModel: MyPromoteCourseViewModel by viewModel()

    override fun onResume() {
        super.onResume()
        // Every resume triggers a fetch, for example after returning from a unit screen opened by
        // a course click; results reach the screen only through the subscription made in
        // onViewCreated.
        mViewModel.getMineCourses()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Builds the empty-state prompt as one styled text: the quoted add-course phrase is
        // colored focusColor10 and the text around it focusColor5, each segment at size 14.
        tv_add.setText(SpanUtils()
                .append("啊哦！还没有你的课程，点击")
                .setFontSize(14,true)
                .newLine()
                .append("“")
                .setForegroundColor(tv_add.resources.getColor(R.color.focusColor5))
                .append("添加课程")
                .setForegroundColor(tv_add.resources.getColor(R.color.focusColor10))
                .setFontSize(14,true)
                .append("”去挑选一下适合你的课程吧！")
                .setForegroundColor(tv_add.resources.getColor(R.color.focusColor5))
                .setFontSize(14,true)
                .create())
        tv_add.setOnClickListener {
            trackAction(requireContext(), "fn2.5_promote_my_allCourse_add")
            // Falls back to grade 0 when there is no user info.
            val grade = UserSession.instance.userInfo?.grade ?: 0
            LogUtil.i("goToAdd and grade is ${grade}")
            LogUtil.i("tv_my_math.isSelected is ${tv_my_math.isSelected},tv_my_physics.isSelected is ${tv_my_physics.isSelected},")
            // Grades 7 to 9 map to the middle-school strings, grades above 9 to the high-school
            // ones, and anything else, including the fallback 0, also to middle-school. Within a
            // branch, math, physics and chemistry are checked in that order, and math is used when
            // no tab is selected: grade 10 with physics selected gives high_physics, and grade 0
            // with nothing selected gives middle_math.
            val tap = if(grade <=9 && grade >=7){
                if (tv_my_math.isSelected) {
                    getString(R.string.middle_math)
                } else if (tv_my_physics.isSelected) {
                    getString(R.string.middle_physics)
                } else if (tv_my_chemistry.isSelected) {
                    getString(R.string.middle_chemistry)
                } else {
                    getString(R.string.middle_math)
                }
            }else if(grade >9){
                if (tv_my_math.isSelected) {
                    getString(R.string.high_math)
                } else if (tv_my_physics.isSelected) {
                    getString(R.string.high_physics)
                } else if (tv_my_chemistry.isSelected) {
                    getString(R.string.high_chemistry)
                } else {
                    getString(R.string.high_math)
                }
            }else{
                if (tv_my_math.isSelected) {
                    getString(R.string.middle_math)
                } else if (tv_my_physics.isSelected) {
                    getString(R.string.middle_physics)
                } else if (tv_my_chemistry.isSelected) {
                    getString(R.string.middle_chemistry)
                } else {
                    getString(R.string.middle_math)
                }
            }
            // The target fragment's class name and the chosen tap string travel as extras to
            // FocusPromoteActivity.
            val intent = Intent(requireActivity(), FocusPromoteActivity::class.java).apply {
                putExtra("fragment-name", FocusPromoteAddCourseFragment::class.java.name)
                putExtra("tap", tap)
            }
            startActivity(intent)
            // Finishing after the start leaves the add-course screen in place of this one rather
            // than stacked above it.
            requireActivity().finishAfterTransition()
        }
        // Repeats the tv_add handler exactly, including the tracking event name, so any change to
        // the grade or tab mapping has to be made in both places.
        btn_add.setOnClickListener {

            trackAction(requireContext(), "fn2.5_promote_my_allCourse_add")
            val grade = UserSession.instance.userInfo?.grade ?: 0
            LogUtil.i("goToAdd and grade is ${grade}")
            LogUtil.i("tv_my_math.isSelected is ${tv_my_math.isSelected},tv_my_physics.isSelected is ${tv_my_physics.isSelected},")
            val tap = if(grade <=9 && grade >=7){
                 if (tv_my_math.isSelected) {
                    getString(R.string.middle_math)
                } else if (tv_my_physics.isSelected) {
                    getString(R.string.middle_physics)
                } else if (tv_my_chemistry.isSelected) {
                    getString(R.string.middle_chemistry)
                } else {
                    getString(R.string.middle_math)
                }
            }else if(grade >9){
                if (tv_my_math.isSelected) {
                    getString(R.string.high_math)
                } else if (tv_my_physics.isSelected) {
                    getString(R.string.high_physics)
                } else if (tv_my_chemistry.isSelected) {
                    getString(R.string.high_chemistry)
                } else {
                    getString(R.string.high_math)
                }
            }else{
                if (tv_my_math.isSelected) {
                    getString(R.string.middle_math)
                } else if (tv_my_physics.isSelected) {
                    getString(R.string.middle_physics)
                } else if (tv_my_chemistry.isSelected) {
                    getString(R.string.middle_chemistry)
                } else {
                    getString(R.string.middle_math)
                }
            }
            val intent = Intent(requireActivity(), FocusPromoteActivity::class.java).apply {
                putExtra("fragment-name", FocusPromoteAddCourseFragment::class.java.name)
                putExtra("tap", tap)
            }
            startActivity(intent)
            requireActivity().finishAfterTransition()
        }
        // Every emission re-renders the list of the currently selected tab (math if none is
        // selected), and does not change the tab highlight.
        mViewModel.getCourses().getValueSubject().subscribe(viewLifecycleOwner) {
            setupCourse(when {
                tv_my_chemistry.isSelected -> Subject.CHEMISTRY
                tv_my_physics.isSelected -> Subject.PHYSICS
                else -> Subject.MATH
            })
        }
        // No tab is marked selected here, so the first render shows math and both add buttons
        // resolve to math until a tab is clicked.
        setupNav()
        setupIndicator()
    }

    @SuppressLint("SetTextI18n")
    private fun setupCourse(subject: Subject) {
        // Reads the view model's last cached value instead of fetching; if no value has arrived
        // yet, the screen is left unchanged.
        mViewModel.getCourses().getValue()?.let { courses ->
            val courseList = when (subject) {
                // Any subject other than MATH or CHEMISTRY falls through to the physics list.
                Subject.MATH -> courses.math
                Subject.CHEMISTRY -> courses.chemistry
                else -> courses.physics
            }
            // No courses for this subject: show the placeholder instead of the list
            if (courseList.isNullOrEmpty()) {
                cs_place_holder.visibility = View.VISIBLE
                rl_container.visibility = View.GONE
            } else {
                cs_place_holder.visibility = View.GONE
                rl_container.visibility = View.VISIBLE
                // The first access to adapter happens here, which runs its one-time RecyclerView
                // setup; setting the adapter again on later renders does not repeat that setup.
                adapter.submitList(courseList)
                rl_container.adapter = adapter
            }
        }
    }

    private fun setupIndicator() {
        tv_my_math.setOnClickListener {
            // Clicking the tab that is already selected returns early, so it neither recolors nor
            // re-renders.
            if (tv_my_math.isSelected) return@setOnClickListener
            tv_my_math.isSelected = true
            tv_my_chemistry.isSelected = false
            tv_my_physics.isSelected = false
            // The selected tab gets focusTextColor1 and the other two focusColor5; each of the
            // three handlers keeps this same pattern.
            tv_my_math.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusTextColor1))
            tv_my_physics.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusColor5))
            tv_my_chemistry.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusColor5))
            setupCourse(Subject.MATH)
        }
        tv_my_chemistry.setOnClickListener {
            if (tv_my_chemistry.isSelected) return@setOnClickListener
            tv_my_chemistry.isSelected = true
            tv_my_math.isSelected = false
            tv_my_physics.isSelected = false
            tv_my_chemistry.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusTextColor1))
            tv_my_math.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusColor5))
            tv_my_physics.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusColor5))
            setupCourse(Subject.CHEMISTRY)
        }
        tv_my_physics.setOnClickListener {
            if (tv_my_physics.isSelected) return@setOnClickListener
            tv_my_physics.isSelected = true
            tv_my_chemistry.isSelected = false
            tv_my_math.isSelected = false
            tv_my_physics.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusTextColor1))
            tv_my_chemistry.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusColor5))
            tv_my_math.setTextColor(ContextCompat.getColor(hostActivity, R.color.focusColor5))
            setupCourse(Subject.PHYSICS)
        }
    }

    private fun setupNav() {
        nav_bar.apply {
            replaceLeftButton(R.drawable.focus_ic_nav_bar_back) {
                // navigateUp returns false when the navigation graph has nothing to pop, and in
                // that case the whole activity is closed instead.
                if (!findNavController().navigateUp()) {
                    requireActivity().finishAfterTransition()
                }
            }
            // Switches the bar's center slot to text mode before making it visible and setting the
            // title.
            setCenterTextViewMode()
            setCenterVisibility(View.VISIBLE)
            setCenterContent(context.getString(R.string.my_all_course))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.focus_promote_my_all_courses
    }

    /**
     * Built lazily on the first non-empty render, because the also block touches rl_container and
     * needs the view to exist.
     */
    private val adapter: ItemAdapter<Course> by lazy {
        ItemAdapter<Course>(R.layout.focus_promote_course_item, onBind = { holder: ItemViewHolder<Course>, item: Course -> with(holder) {
            setCourseIcon(item, iv_bg)
            tv_title.text = item.textbookName
            tv_category.text = item.textbookCategoryName
            // Shows the course count wrapped in a Chinese prefix and suffix, so courseNumber 12
            // reads 课程12节.
            tv_course_count.text = "课程${item.courseNumber}节"
            tv_title.text = item.textbookName
            tv_category.text = item.textbookCategoryName
        } }).apply {
            // The click listener is attached once per created holder, not on every bind, and
            // receives the Course of the tapped row.
            setOnCreate { holder, _ -> with(holder) {
                setItemClickListener(containerView) { course ->
                    val intent = Intent(requireActivity(), FocusPromoteActivity::class.java).apply {
                        // Opens the unit screen for the tapped course by id without finishing this
                        // activity, so onResume reloads the list on return.
                        putExtra("fragment-name", FocusPromoteUnitFragment::class.java.name)
                        putExtra("id", course.id)
                    }
                    startActivity(intent)
                }
            } }
        }.also {
            // Runs only once because it sits inside the lazy initializer, so repeated renders
            // never stack extra item decorations.
            rl_container.addItemDecoration(CourseItemDecoration())
            rl_container.layoutManager = LinearLayoutManager(hostActivity)
        }
    }
}
