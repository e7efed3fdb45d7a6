/*
 * Builds the promotion home screen: a banner carousel, two course preview grids and the user's own
 * courses filtered by a subject tab. On view creation it wires click handlers and grid spacing,
 * starts loading lectures and both course lists, and subscribes to their results, which rebuild
 * the adapters. Each resume reloads the user's courses into the shared MainViewModel and redraws
 * the selected subject. The `subject` field is set by the tab handlers and read by refreshCourses
 * to pick which list to show.
 */
package app.elvodor

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.DensityUtils
import app.android.ui.showToast
import app.base.BaseFragment
import app.common2.setThrottledClick
import app.course.setCourseBackground
import app.main.MainViewModel
import app.media.player.ErrorHandler
import app.media.player.RoundedImageLoader
import app.promote.viewmodel.GrindLectureViewModel
import app.promote.viewmodel.PromoteRecordViewModel
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import app.reward.analytics.trackAction
import app.rxlife.subscribe
import com.youth.banner.BannerConfig
import com.youth.banner.listener.OnBannerListener
import kotlinx.android.synthetic.main.focus_fragment_promote_home.*
import kotlinx.android.synthetic.main.focus_promote_home_course_item_new.view.*
import kotlinx.android.synthetic.main.item_course_promote_home_page.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Course
import tech.velvivan.focusnow.data.entity.CourseInfo
import tech.velvivan.focusnow.data.entity.Subject
import tech.velvivan.focusnow.promote.activity.DefaultVideoActivity
import tech.velvivan.focusnow.promote.activity.FocusGrindLectureActivity
import tech.velvivan.focusnow.promote.activity.FocusGrindLectureDetailActivity
import tech.velvivan.focusnow.promote.activity.FocusPromoteActivity
import tech.velvivan.focusnow.promote.activity.FocusPromoteRecordActivity
import tech.velvivan.focusnow.promote.activity.PromoteExcellentClassActivity
import tech.velvivan.focusnow.promote.fragment.FocusPromoteAddCourseFragment
import tech.velvivan.focusnow.promote.fragment.FocusPromoteMyAllCoursesFragment
import tech.velvivan.focusnow.promote.fragment.FocusPromoteUnitFragment
import tech.velvivan.focusnow.ui.dialog.FocusLoadingDialog
import tech.velvivan.focusnow.utility.SpanUtils

class PromoteHomeFragment : BaseFragment() {

    /**
     * isPageTracked returns this value, so page tracking is on for this screen.
     */
    private val hasTitleBar: Boolean = true

    private val pageName: String = "promote_show"

    /**
     * Koin's sharedViewModel scopes this to the hosting activity, so mineCourses is shared with
     * other fragments of that activity.
     */
    private val mainViewModel: MainViewModel by sharedViewModel()
    private val promoteViewModel: PromoteRecordViewModel by viewModel()
    private val courseStore: GrindLectureViewModel by viewModel()
    /**
     * Created on first access and bound to the activity at that moment, so it must first be
     * touched while the fragment is attached.
     */
    private val loadingDialog: FocusLoadingDialog by lazy { FocusLoadingDialog(requireActivity()) }
    //默认tab是数学
    private var subject = Subject.MATH
    //课程卡片背景图
    private val bgResIds = arrayListOf(R.drawable.bg_course_banner1,R.drawable.bg_course_banner2,R.drawable.bg_course_banner3,R.drawable.bg_course_banner4)

    override fun getLayoutId(): Int = R.layout.focus_fragment_promote_home

    override fun isPageTracked(): Boolean = hasTitleBar

    override fun getPageName(): String = pageName

    override fun onFirstLaunch() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here stops the dialog from staying on screen after the fragment is gone.
        if(loadingDialog.isShowing){
            loadingDialog.dismiss()
        }
        Timber.i("onDestroy")
    }

    /**
     * Runs on every resume, so returning from a course page reloads the user's courses; the
     * coroutine is tied to the view lifecycle and is cancelled when the view is destroyed.
     */
    override fun onResume() {
        super.onResume()
        mainViewModel.run {
            viewLifecycleOwner.lifecycleScope.launch {
                loadingDialog.show()
                try {
                    // getMineCourses resolves against mainViewModel through run and keeps its
                    // result in mineCourses. It must finish before refreshCourses, which reads that.
                    getMineCourses()
                    refreshCourses()
                } catch (throwable: Throwable) {
                    // Rethrowing keeps cancellation from being handled as a load failure.
                    if (throwable is CancellationException) throw throwable
                    Timber.e(throwable)
                    // On failure the two course items are hidden and the subject tabs are disabled
                    // until setupSubjectTabs runs again.
                    cs_container.findViewById<View>(R.id.item_1).visibility = View.GONE
                    cs_container.findViewById<View>(R.id.item_2).visibility = View.GONE
                    tv_my_math.isClickable = false
                    tv_my_physics.isClickable = false
                    tv_my_chemistry.isClickable = false
                } finally {
                    // The dialog is dismissed on success, failure and cancellation alike.
                    loadingDialog.dismiss()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Autoplay runs only while the fragment is started; onStop halts it again.
        banner_promote.startAutoPlay()
    }

    override fun onStop() {
        super.onStop()
        banner_promote.stopAutoPlay()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //根据状态栏高度调整布局
        cs_top.setPadding(cs_top.paddingLeft, DensityUtils.statusBarHeight(), cs_top.paddingRight,cs_top.paddingBottom)
        //设置我的全部课程位置
        val span = SpanUtils()
            .append("点击“")
            .append("我的全部课程")
            .setForegroundColor(tv_add.resources.getColor(R.color.colorHomeWork))
            .append("”")
            .newLine()
            .append("去挑选适合你的课程吧!")
            .build()
        // The middle segment of the span is drawn in the homework colour, with the rest of the
        // hint in the default text colour.
        tv_add.text = span
        tv_add.setOnClickListener(::onAddCourseClick)
        tv_check.setOnClickListener(::onMyCoursesClick)
        iv_like.setThrottledClick {
            //跳转到点赞页面
            val page = Intent(requireActivity(), FocusPromoteRecordActivity::class.java)
            // The isVideoPlayRecord flag selects which record list the shared activity shows;
            // false here, true for the play record button below.
            page.putExtra("isVideoPlayRecord",false)
            startActivity(page)
        }
        iv_record.setThrottledClick {
            //跳转到播放记录页面
            val page = Intent(requireActivity(), FocusPromoteRecordActivity::class.java)
            page.putExtra("isVideoPlayRecord",true)
            startActivity(page)
        }
        tv_more_course1.setOnClickListener(::onMoreGrindClick)
        tv_more_course2.setOnClickListener(::onMoreExcellentClick)
        //初始化recyclerView
        rv_grind_lecture_banner.layoutManager = GridLayoutManager(requireContext(),2)
        rv_grind_lecture_banner.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Even adapter positions get 19dp on their right and odd ones none; in this
                // two-column grid that puts a gap between the left and right column.
                outRect.right = if (parent.getChildAdapterPosition(view) % 2 == 0) DensityUtils.dp(19.toFloat()) else 0
            }
        })
        rv_excellent_class_banner.layoutManager = GridLayoutManager(requireContext(),2)
        rv_excellent_class_banner.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                outRect.right = if (parent.getChildAdapterPosition(view) % 2 == 0) DensityUtils.dp(19.toFloat()) else 0
            }
        })
        rv_course.layoutManager = GridLayoutManager(requireContext(),3)
        rv_course.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // This grid has three columns but keeps the even/odd rule: positions 0, 1, 2 get
                // 19dp, 0, 19dp, so the first and third columns get right spacing.
                outRect.right = if (parent.getChildAdapterPosition(view) % 2 == 0) DensityUtils.dp(19.toFloat()) else 0
            }
        })
        // Launched in the fragment's scope rather than the view's; lectures load first, then
        // course lists type 1 and 2 in sequence, and any failure stops the remaining requests.
        lifecycleScope.launch {
            try {
                courseStore.getLectures()
                requestCourses(1)
                requestCourses(2)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Timber.e(e)
                // A toast is shown only when ErrorHandler reports it did not handle the error
                // itself.
                if (!ErrorHandler.handleError(e)) {
                    requireContext().showToast(getString(R.string.fetch_data_error))
                }
            }
        }
        setupSubjectTabs()
        observeCourseLists()
        observeBanners()
    }
    private fun requestCourses(type: Int) {
        // The empty callbacks mean results arrive only through the subjects observed in
        // observeCourseLists.
        promoteViewModel.getCourseList(type, {}, {})
    }
    private fun observeBanners() {
       val liveData = courseStore.bannerData
       // Each emission reconfigures and restarts the banner with the new list.
       liveData.observe(viewLifecycleOwner,{
           banner_promote.setImages(it.map {it.banner  })
           banner_promote.setImageLoader(RoundedImageLoader())
           banner_promote.setBannerStyle(BannerConfig.NOT_INDICATOR)
           banner_promote.setOnBannerListener(object : OnBannerListener{
               override fun OnBannerClick(position: Int) {
                    requireContext().trackAction("fn2.5_promote_bannerX_click")
                    requireActivity().startActivity(Intent(requireActivity(),FocusGrindLectureDetailActivity::class.java).apply {
                    // `it` here is the observed list, not a banner item, so a click opens the
                    // detail page with the `url` of the item at the clicked position passed as
                    // "id".
                    putExtras(bundleOf("id" to it[position].url
                        ))
                    })
               }
           })
           banner_promote.start()
       })
    }

    private fun observeCourseLists() {
        // The secondary list feeds type 1 (the grind lecture grid) and the primary list feeds type
        // 2 (the excellent class grid).
        promoteViewModel.courseListSecondary.getValueSubject().subscribe(viewLifecycleOwner) {
            showCourseBanners(it,1)
        }
        promoteViewModel.courseListPrimary.getValueSubject().subscribe(viewLifecycleOwner){
            showCourseBanners(it,2)
        }
    }

    private fun onAddCourseClick(view: View) {
        val page = Intent(requireActivity(), FocusPromoteActivity::class.java)
        // FocusPromoteActivity picks the fragment to host from the "fragment-name" extra, given as
        // a class name.
        page.putExtra("fragment-name", FocusPromoteAddCourseFragment::class.java.name)
        startActivity(page)
    }

    private fun onMyCoursesClick(view: View) {
        requireContext().trackAction("fn2.5_promote_my_allCourse")
        val page = Intent(requireActivity(), FocusPromoteActivity::class.java)
        page.putExtra("fragment-name", FocusPromoteMyAllCoursesFragment::class.java.name)
        startActivity(page)
    }
    private fun onMoreGrindClick(view: View) {
        requireContext().trackAction("fn2.5_promote_harvard_moreCourse")
        val page = Intent(requireActivity(),FocusGrindLectureActivity::class.java)
        startActivity(page)
    }
    private fun onMoreExcellentClick(view: View) {
        requireContext().trackAction("fn2.5_promote_focusMan_moreCourse")
        val page = Intent(requireActivity(),PromoteExcellentClassActivity::class.java)
        startActivity(page)
    }
    private fun showCourseList(data: List<Course>?) {
        //限制显示前三个课程
        rl_course.visibility = View.VISIBLE
        // A new adapter is built on each call, so switching tabs replaces the whole list.
        val courseListAdapter = ItemAdapter<Course>(R.layout.focus_promote_home_course_item_new) { holder, it -> with(holder) {
            Timber.i("gradeId:" + it.gradeId + "---subjectId:" + it.subjectId)
            containerView.tv_title.text = it.gradeName
            containerView.tv_category.text = it.textbookCategoryName
            setCourseBackground(it, containerView.iv_bg)
        } }.setOnCreate { holder, _ -> with(holder) {
            // The click listener is set once per created holder; the chosen course id is passed on
            // to the unit fragment.
            setItemClickListener(containerView) {
                val page = Intent(requireActivity(), FocusPromoteActivity::class.java)
                page.putExtra("fragment-name", FocusPromoteUnitFragment::class.java.name)
                page.putExtra("id",it.id)
                Timber.i("selected id is ${it.id} and subject is ${it.subjectName} and course textbookName is ${it.textbookName} ")
                startActivity(page)
            }
        } }

        // The non-null assertion relies on refreshCourses passing only non-empty lists.
        courseListAdapter.submitList(data!!.take(3))
        rv_course.adapter = courseListAdapter
    }
    private fun showCourseBanners(data:List<CourseInfo>,type:Int){
        // Type 1 fills the grind lecture grid; any other value fills the excellent class grid.
        val rv = when(type){
            1 -> rv_grind_lecture_banner
            else -> rv_excellent_class_banner
        }
        //过滤掉视频字段为空的数据
        val tempList = arrayListOf<CourseInfo>()
        // Items with a null or empty video field are dropped before the two-item limit applies, so
        // an empty first item lets a later one show.
        data.forEachIndexed { _, courseInfo ->
            if(!TextUtils.isEmpty(courseInfo.video)){
                tempList.add(courseInfo)
            }
        }
        val courseBannerAdapter = ItemAdapter<CourseInfo>(R.layout.item_course_promote_home_page){ holder, it -> with(holder) {
            // Duration is minutes and seconds without zero padding: 125 gives "2'5''", 60 gives
            // "1'0''".
            val duration = "${it.videoDuration / 60}'${it.videoDuration % 60}''"
            btn_promote_duration.text = duration
            tv_title.text = it.title
            tv_name.text = it.speakerName
            if(type == 1){
                // adapterPosition picks the background; with at most two items it stays within
                // 0..1 here and 2..3 in the other branch.
                containerView.background = rv.resources.getDrawable(bgResIds[adapterPosition])
            }else{
                containerView.background = rv.resources.getDrawable(bgResIds[adapterPosition + 2])
            }
        } }.setOnCreate { holder, _ -> with(holder) {
            setItemClickListener(containerView){
                val position = adapterPosition
                when(type){
                    1 -> {
                        // Only positions 0 and 1 are tracked, matching the two-item limit.
                        when(position){
                            0 -> requireContext().trackAction("fn2.5_promote_harvard1")
                            1 -> requireContext().trackAction("fn2.5_promote_harvard2")
                        }
                        // Type 1 items open the lecture detail by id, while other types play the
                        // video directly with its title and url.
                        requireActivity().startActivity(Intent(requireActivity(),FocusGrindLectureDetailActivity::class.java).apply{
                            putExtras(bundleOf("id" to it.id))
                        })
                    }
                    else -> {
                        when(position){
                            0 -> requireContext().trackAction("fn2.5_promote_focusMan1")
                            1 -> requireContext().trackAction("fn2.5_promote_focusMan2")
                        }
                        Timber.i("url${it.video}")
                        requireActivity().startActivity(Intent(requireActivity(), DefaultVideoActivity::class.java).apply {
                            putExtras(
                                bundleOf(
                                    "title" to it.title,
                                    "url" to it.video
                                )
                            )
                        })
                    }
                }
            }
        } }
        //只显示前两个
        courseBannerAdapter.submitList(tempList.take(2))
        rv.adapter = courseBannerAdapter
    }
    @SuppressLint("SetTextI18n")
    private fun refreshCourses() {
        Timber.i("setupCourse and subject is ${subject}")
        // When mineCourses is null nothing changes, leaving the views as they were.
        mainViewModel.mineCourses?.let {
            when (subject) {
                Subject.MATH -> {
                    // A non-empty list hides the placeholder and shows up to three courses; a null
                    // or empty list hides the course row and shows the placeholder instead.
                    it.math?.takeUnless(List<Course>::isNullOrEmpty)
                        ?.also { mathCourses ->
                            cs_place_holder.visibility = View.INVISIBLE
                            showCourseList(mathCourses)
                        }
                    ?: run {
                        // INVISIBLE keeps the row's layout space, so the placeholder swaps in
                        // without shifting the content below.
                        rl_course.visibility = View.INVISIBLE
                        cs_place_holder
                            .visibility = View.VISIBLE
                    }
                }
                Subject.CHEMISTRY -> {
                    it.chemistry?.takeUnless(List<Course>::isNullOrEmpty)
                        ?.also { chemistryCourse ->
                            cs_place_holder.visibility =
                                View.INVISIBLE
                            showCourseList(chemistryCourse)
                        }
                        ?: run {
                            rl_course.visibility = View.INVISIBLE
                            cs_place_holder
                                .visibility = View.VISIBLE
                        }
                }
                else -> {
                    it.physics?.takeUnless(List<Course>::isNullOrEmpty)
                        ?.also { physicsCourse ->
                            cs_place_holder.visibility =
                                View.INVISIBLE
                            showCourseList(physicsCourse)
                        }
                        ?: run {
                            rl_course.visibility = View.INVISIBLE
                            cs_place_holder
                                .visibility = View.VISIBLE
                        }
                }
            }
        }
    }

    private fun setupSubjectTabs() {
        Timber.i("set up indicator")
        // Re-enables clicks that the onResume failure path may have turned off.
        tv_my_math.isClickable = true
        tv_my_physics.isClickable = true
        tv_my_chemistry.isClickable = true
        tv_my_math.setOnClickListener(::onMathTabClick)
        tv_my_chemistry.setOnClickListener(::onChemistryTabClick)
        tv_my_physics.setOnClickListener(::onPhysicsTabClick)
    }


    private fun onMathTabClick(view: View) {
        // Returning early on the selected tab avoids a redundant refresh; each handler selects its
        // own tab, clears and greys out the other two, then sets subject and redraws.
        if (tv_my_math.isSelected) {
            return
        }
        tv_my_math.isSelected = true
        tv_my_physics.isSelected = false
        tv_my_chemistry.isSelected = false
        tv_my_math.setTextColor(ContextCompat.getColor(requireContext(),R.color.promote_colorPrimary))
        tv_my_physics.setTextColor(ContextCompat.getColor(requireContext(),R.color.focusColor5))
        tv_my_chemistry.setTextColor(ContextCompat.getColor(requireContext(),R.color.focusColor5))
        subject = Subject.MATH
        refreshCourses()
    }

    /**
     * Same selection steps as onMathTabClick, for the chemistry tab.
     */
    private fun onChemistryTabClick(view: View) {
        if (tv_my_chemistry.isSelected) {
            return
        }
        tv_my_chemistry.isSelected = true
        tv_my_math.isSelected = false
        tv_my_physics.isSelected = false
        tv_my_chemistry.setTextColor(ContextCompat.getColor(requireContext(),R.color.promote_colorPrimary))
        tv_my_math.setTextColor(ContextCompat.getColor(requireContext(),R.color.focusColor5))
        tv_my_physics.setTextColor(ContextCompat.getColor(requireContext(),R.color.focusColor5))
        subject = Subject.CHEMISTRY
        refreshCourses()
    }

    /**
     * Same selection steps as onMathTabClick, for the physics tab.
     */
    private fun onPhysicsTabClick(view: View) {
        if (tv_my_physics.isSelected) {
            return
        }
        tv_my_physics.isSelected = true
        tv_my_chemistry.isSelected = false
        tv_my_math.isSelected = false
        tv_my_physics.setTextColor(ContextCompat.getColor(requireContext(),R.color.promote_colorPrimary))
        tv_my_chemistry.setTextColor(ContextCompat.getColor(requireContext(),R.color.focusColor5))
        tv_my_math.setTextColor(ContextCompat.getColor(requireContext(),R.color.focusColor5))
        subject = Subject.PHYSICS
        refreshCourses()
    }


}
