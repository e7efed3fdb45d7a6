/*
 * Shows a homework history screen with summary figures, a calendar marked with clock-in days,
 * subject tabs and a sortable list of records, each of which opens a report. onCreate builds the
 * views, asks HomeworkViewModel for the record list and the clock-in data, then subscribes to both
 * streams. The UI is filled from those subscriptions, because the fetch callbacks only hide the
 * loading indicator. The fields subject and sortType are shared state: tab clicks and sort headers
 * change them, then refetch. selectData holds the first day of the month the calendar shows.
 */
package tech.velvivan.focusnow.homework.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.log.LogUtil
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_home_work_history_layout.*
import kotlinx.android.synthetic.main.item_home_work_record_list_layout.*
import kotlinx.coroutines.launch
import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.android.ui.DensityUtils
import app.android.ui.showToast
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.common2.AppConfig
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.calendarview.SchemeDate
import app.attention.AttentionLevel
import q.a.b.i.deviceinfo.DeviceInfo
import app.media.player.ErrorHandler
import tech.velvivan.focusnow.data.entity.StrEnAndZh
import app.domain.repository.TrainPlanRepository
import app.homework.viewmodel.HomeworkViewModel
import tech.velvivan.focusnow.homework.widget.CustomColorTransitionPagerTitleView
import tech.velvivan.focusnow.train.activity.ChildTrainReportActivity
import tech.velvivan.focusnow.train.model.ClockInInfo
import tech.velvivan.focusnow.train.model.HomeworkHistoryRecord
import tech.velvivan.focusnow.train.model.NewSingleReportResponse
import train.session.applyNavBarAlpha
import app.util.TimeFormatter
import app.rxlife.subscribe
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener

class HomeWorkHistoryActivity : BaseActivity() {
    private val repository: TrainPlanRepository by inject()
    private val homeworkViewModel: HomeworkViewModel by viewModel()
    /**
     * Indexed in step with FocusApp.subjects in updateRv, so entry i must be the icon for subject
     * i, and the list must be at least as long as the subjects that can match.
     */
    private val subjectIconResource: ArrayList<Int> = arrayListOf(
            R.drawable.focus_ic_subject_history,
            R.drawable.focus_ic_subject_english,
            R.drawable.focus_ic_subject_math,
            R.drawable.focus_ic_subject_language,
            R.drawable.focus_ic_subject_chemistry,
            R.drawable.focus_ic_subject_physical,
            R.drawable.focus_ic_subject_geography,
            R.drawable.focus_ic_subject_political,
            R.drawable.focus_ic_subject_biological
    )

    private var subject: String? = null
    /**
     * Passed as the type of every record fetch. The time header sets it to 0 or 1, the attention
     * header sets it to 2 or 3, and only the last-clicked header counts.
     */
    private var sortType: Int = 0
    /**
     * attentionOrder and timeOrder only decide which value the next click on their header switches
     * to. sortByAttention and sortByTime reset them.
     */
    private var attentionOrder: Int = SORT_ASCENDING
    private var timeOrder: Int = SORT_DESCENDING
    /**
     * Cleared after the first record list arrives, so the tabs are built from that unfiltered
     * first load and never again.
     */
    private var isFirst = true

    /**
     * initView must run first: it sets selectData, which getClockIn reads, and it attaches the
     * listeners that later trigger refetches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_work_history_layout)
        initView()
        getHomeworkHistory()
        getClockIn()
        bindHistoryData()
    }

    /**
     * Asks for clock-ins up to the end of the month in selectData. The callbacks are empty because
     * results arrive through the clockInInfos subscription. This runs only from onCreate, so a
     * month change does not refetch.
     */
    private fun getClockIn() {
        TimeFormatter.startTimeOf(selectData)
        val endMills = TimeFormatter.endTimeOf(selectData)
        homeworkViewModel.fetchClockIn(
                onSuccess = {},
                onError = {},
                date_range_left = 0,
                date_range_rights = endMills
        )

    }


    /**
     * Built as year/MM/01, with the month zero-padded. Month 3 gives year/03/01, and month 11
     * gives year/11/01.
     */
    private var selectData: String = ""

    /**
     * Requests every record up to now in a single page of Int.MAX_VALUE items, filtered by the
     * current subject and ordered by sortType.
     */
    private fun getHomeworkHistory() {
        TimeFormatter.startTimeOf(selectData)
        TimeFormatter.endTimeOf(selectData)
        showLoading()
        homeworkViewModel.fetchHomeworkRecordList(
                onSuccess = {
                    hideLoading()
                },
                onError = {
                    hideLoading()
                },
                date_range_start = 0,
                date_range_right = System.currentTimeMillis(),
                theme = when {
                    // A null subject or the all-subjects tab label both send a null theme. With
                    // null, null?.contains yields null, which is not true, so subject (null) is
                    // passed. With the label, the else branch returns null.
                    subject?.contains(resources.getString(R.string.homework_tip20)) != true -> subject
                    else -> null
                },
                page = 1,
                pageSize = Int.MAX_VALUE,
                type = sortType
        )

    }


    private fun bindHistoryData() {
        // An error on the record stream shows the empty state instead of the list.
        homeworkViewModel.homeworkHistory.getValueSubject().subscribe(this, onError = {
            hideLoading()
            setUpEmptyUi(true)
        }) { homeworkData ->
            tv_total_count.text = homeworkData.extra.completedNum.toString()
            tv_total_time.text = (homeworkData.extra.totalDuration / 60).toString()
            // Average attention is shown with one decimal, for example 72.46 becomes 72.5.
            tv_average_attention.text = String.format("%.1f", homeworkData.extra.avgAttention)
            // Building tabs from later, filtered lists would shrink the tabs to the selected
            // subject, so this runs only once.
            if (isFirst) {
                initIndicator(statisticsTags(homeworkData.list))
                isFirst = false
            }
            if (homeworkData.list.isEmpty()) {
                setUpEmptyUi(true)
            } else {
                setUpEmptyUi(false)
                updateRv(homeworkData.list)
            }
        }


        // Errors on the clock-in stream are ignored, and the calendar simply stays unmarked.
        homeworkViewModel.clockInInfos.getValueSubject().subscribe(this, onError = {
        }, onNext = {
            calculateClockInDay(it.toMutableList())
        })
    }

    /**
     * Sorts clock-ins oldest first, marks each one's day on the calendar, and totals award and
     * duration over the streak. The totals and the streak length are then written into the summary
     * banner.
     */
    private fun calculateClockInDay(list: MutableList<ClockInInfo>) {
        val map = HashMap<String, SchemeDate>()
        if (list.size > 1) {
            list.sortBy {
                it.createdAt
            }
        }
        // summaryInfo must already hold a value when clock-in data arrives, or the !! throws.
        val consequentDays = homeworkViewModel.summaryInfo.getValue()!!.consequentDays
        val completedToday = homeworkViewModel.summaryInfo.getValue()!!.completedToday
        var totalDuration = 0L
        var totalAward = 0
        list.forEachIndexed { index, clockInInfo ->
            if (index < list.size - 1 && (list.size - 1 - consequentDays) <= index) {
                totalAward += clockInInfo.award
                totalDuration += clockInInfo.duration
                LogUtil.debug("totalDuration = ${totalDuration}, clockInInfo.duration = ${clockInInfo.duration}")
            }
            // The last entry always gets scheme type 4 and shows its award. When completedToday is
            // true, the second-to-last entry gets type 2. All other entries get type 1.
            if (!completedToday) {
                when (index) {
                    list.size - 1 -> addCalendarScheme(map, clockInInfo.createdAt, 4, clockInInfo.award)
                    else -> addCalendarScheme(map, clockInInfo.createdAt, 1, 0)
                }
            } else {
                when (index) {
                    list.size - 1 -> addCalendarScheme(map, clockInInfo.createdAt, 4, clockInInfo.award)
                    list.size - 2 -> addCalendarScheme(map, clockInInfo.createdAt, 2, 0)
                    else -> addCalendarScheme(map, clockInInfo.createdAt, 1, 0)
                }
            }
        }
        calendar_view.setSchemeDate(map)
        // The banner text is smaller when AppConfig.isOverseas() is true.
        tv_summary_info.setTextSize(if (AppConfig.isOverseas()) 9f else 12f)
        (tv_summary_info.background as GradientDrawable).setColor(Color.parseColor("#FF8F99FF"))
        val days = homeworkViewModel.summaryInfo.getValue()!!.consequentDays
        // The third argument is totalDuration divided by 60.
        tv_summary_info.text = this@HomeWorkHistoryActivity.getString(R.string.focus_homework_record_tip9, days, totalAward, totalDuration / 60)
    }

    /**
     * Converts a timestamp to a calendar-day SchemeDate keyed by its toString(). Two clock-ins on
     * one day share a key, so the later one in sorted order replaces the earlier. The day argument
     * becomes the scheme text only for type 4.
     */
    private fun addCalendarScheme(
            map: HashMap<String, SchemeDate>,
            datetime: Long,
            type: Int,
            day: Int
    ) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = datetime
        val schemeDate = SchemeDate()
        schemeDate.year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so 1 is added. January is read as 0 and stored as 1.
        schemeDate.month = calendar.get(Calendar.MONTH) + 1
        schemeDate.day = calendar.get(Calendar.DAY_OF_MONTH)
        // The map holds the same object, so calling setSchemes after the insert still affects the
        // stored entry.
        map[schemeDate.toString()] = schemeDate
        schemeDate.setSchemes(
                arrayListOf(
                        SchemeDate.Scheme(type, if (type == 4) {
                            day.toString()
                        } else "")
                )
        )
    }

    /**
     * Builds the subject tabs: the all-subjects label first, then the given tags in order.
     * Clicking a tab stores its title as subject and refetches. The all-subjects title is then
     * mapped back to no filter in getHomeworkHistory.
     */
    private fun initIndicator(tags: List<String>) {
        val titleList = ArrayList<String>()
        val all = resources.getString(R.string.homework_tip20)
        titleList.add(all)
        titleList.addAll(tags)
        // The helper moves the indicator through handlePageSelected, because no ViewPager is
        // attached.
        val containerHelper = FragmentContainerHelper(magic_indicator)
        val commonNavigator = CommonNavigator(this)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getIndicator(context: Context?): IPagerIndicator {
                return LinePagerIndicator(context).apply {
                    mode = LinePagerIndicator.MODE_WRAP_CONTENT
                    roundRadius = DensityUtils.dpToPx(this@HomeWorkHistoryActivity, 1f)
                    lineHeight = DensityUtils.dpToPx(this@HomeWorkHistoryActivity, 2f)
                    setColors(Color.WHITE)
                }
            }

            override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
                return CustomColorTransitionPagerTitleView(this@HomeWorkHistoryActivity).apply {
                    normalColor = Color.WHITE
                    // Normal and selected colours are both white, so only the indicator line shows
                    // which tab is selected.
                    selectedColor = Color.WHITE
                    text = titleList[index]
                    textSize = 15f
                    setOnClickListener {
                        containerHelper.handlePageSelected(index)
                        subject = text.toString()
                        getHomeworkHistory()
                    }
                    minWidth = DensityUtils.dpToPxInt(this@HomeWorkHistoryActivity, 82f)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
            }

            override fun getCount(): Int {
                return titleList.size
            }
        }
        magic_indicator.navigator = commonNavigator
    }

    private fun initView() {
        val navBar = findViewById<FocusNavigationBar>(R.id.nav_bar)
        navBar.replaceLeftButton(R.drawable.focus_ic_nav_bar_back_white) {
            finish()
        }

        val title = getString(R.string.homework_record)
        navBar.setCenterContentWithColor(title, Color.WHITE)

        // The bar starts as fully transparent white, and applyNavBarAlpha changes its alpha as the
        // scroll view moves.
        navBar.background = ColorDrawable(Color.WHITE)
        navBar.background.alpha = 0
        nsv.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            applyNavBarAlpha(scrollY, nav_bar)
        }
        // Toggles the calendar between expanded and collapsed, and swaps the arrow to match the
        // new state.
        rl_expend.setOnClickListener {
            if (calendar_layout.isExpanded) {
                calendar_layout.collapse(0)
                iv_expend.setImageResource(R.drawable.ic_arrow_downward)
            } else {
                calendar_layout.expand(0)
                iv_expend.setImageResource(R.drawable.ic_arrow_upward)
            }

        }
        val curYear = calendar_view.curYear
        val curMonth = calendar_view.curMonth
        tv_month_year.text =
                if (AppConfig.isOverseas()) "$curYear-$curMonth" else String.format(resources.getString(R.string.homework_tip19), curYear, curMonth)
        // Seeds selectData from the calendar's current month before getClockIn reads it in
        // onCreate.
        selectData = if (curMonth <= 9) "$curYear/0$curMonth/01" else "$curYear/$curMonth/01"


        // Updates the label and selectData on every month change. The label always uses the
        // homework_tip19 format, and no data is refetched here.
        calendar_view.setOnMonthChangeListener { year, month ->
            tv_month_year.text = String.format(resources.getString(R.string.homework_tip19), year, month)
            selectData = if (month <= 9) "$year/0$month/01" else "$year/$month/01"
        }

        // Sets the initial arrow states and attaches both sort headers' click handlers.
        sortByTime()
        sortByAttention()
    }


    /**
     * Shows either the empty view or the list, never both. Nothing happens while cl_empty is null.
     */
    private fun setUpEmptyUi(isEmpty: Boolean) {
        if (cl_empty != null) {
            cl_empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
            rv_data.visibility = if (!isEmpty) View.VISIBLE else View.GONE
        }
    }


    /**
     * Starts with ascending selected. The first click sets sortType 2, the next sets 3, and so on
     * alternately. The arrows flip by inverting their current selection, so they stay opposite to
     * each other.
     */
    private fun sortByAttention() {
        attentionOrder = SORT_ASCENDING
        iv_attention_ascending.isSelected = true
        iv_attention_descending.isSelected = false
        // click to sort
        ll_attention_value.setOnClickListener {
            when (attentionOrder) {
                SORT_ASCENDING -> {
                    attentionOrder = SORT_DESCENDING
                    sortType = 2
                }
                else -> {
                    attentionOrder = SORT_ASCENDING
                    sortType = 3
                }
            }
            getHomeworkHistory()
            iv_attention_ascending.isSelected = !iv_attention_ascending.isSelected
            iv_attention_descending.isSelected = !iv_attention_descending.isSelected
        }
    }

    /**
     * Starts with descending selected. The first click sets sortType 1, the next sets 0,
     * alternating from then on. The arrows flip the same way as in sortByAttention.
     */
    private fun sortByTime() {
        timeOrder = SORT_DESCENDING
        iv_time_ascending.isSelected = false
        iv_time_descending.isSelected = true
        // click to sort
        ll_time.setOnClickListener {
            when (timeOrder) {
                SORT_ASCENDING -> {
                    timeOrder = SORT_DESCENDING
                    sortType = 0
                }
                else -> {
                    timeOrder = SORT_ASCENDING
                    sortType = 1
                }
            }
            getHomeworkHistory()
            iv_time_ascending.isSelected = !iv_time_ascending.isSelected
            iv_time_descending.isSelected = !iv_time_descending.isSelected
        }
    }

    /**
     * Returns the distinct subjects in first-seen order. For example, [Math, English, Math] gives
     * [Math, English].
     */
    private fun statisticsTags(homeworkRecordList: List<HomeworkHistoryRecord>): List<String> {
        val result = ArrayList<String>()
        val originList = ArrayList<String>(homeworkRecordList.size)
        homeworkRecordList.forEach { originList.add(it.subject) }
        originList.forEach { subject: String ->
            if (!result.contains(subject))
                result.add(subject)
        }
        return result
    }

    /**
     * Each call creates a new adapter and layout manager and sets them on rv_data, replacing the
     * previous ones.
     */
    private fun updateRv(data: List<HomeworkHistoryRecord>) {
        val dataAdapter = ItemAdapter<HomeworkHistoryRecord>(R.layout.item_home_work_record_list_layout) { holder, entity: HomeworkHistoryRecord -> with(holder) {
            var isSubject = false
            // A subject matches on either its English or Chinese name. The loop does not stop at a
            // match, so a later match sets the icon instead. With no match, the generic icon is
            // used.
            FocusApp.subjects.forEachIndexed { index, pair: StrEnAndZh ->
                if (pair.eng == entity.subject || pair.zh == entity.subject) {
                    iv_logo.setImageResource(subjectIconResource[index])
                    isSubject = true
                }
            }
            if (!isSubject) {
                iv_logo.setImageResource(R.drawable.focus_ic_subject_other)
            }
            tv_subject.text = entity.subject
            // The duration is divided by 60 and rounded by Math.round, so 90 becomes 1.5, which
            // rounds to 2.
            tv_content.text = "(" + entity.content + ") " + Math.round(entity.originDuration * 1.0f / 60) +
                    resources.getString(R.string.minutes)
            tv_time.text = TimeFormatter.formatTime(entity.createdAt,
                    if (AppConfig.isOverseas()) TimeFormatter.PATTERN_EN else TimeFormatter.PATTERN_CN)
            var themeColor = Color.parseColor("#FF172B88")
            // The high threshold is checked first. A score at or above HIGH.min gets the first
            // colour, one at or above only MEDIUM.min gets the second, and anything lower keeps
            // the default.
            when {
                entity.attention >= AttentionLevel.HIGH.min -> {
                    themeColor = Color.parseColor("#FFF75E36")
                }
                entity.attention >= AttentionLevel.MEDIUM.min -> {
                    themeColor = Color.parseColor("#FFF9AD6C")
                }
            }

            // The progress bar receives attention as a fraction of 100, for example 75 becomes
            // 0.75.
            pb_attention_data.setProgressWithColor(entity.attention / 100.0, themeColor)
            tv_attention.text = String.format("%.1f", entity.attention)
            tv_attention.setTextColor(themeColor)
        } }.setOnCreate { holder, _ ->
            holder.setItemClickListener(holder.containerView) {
                lifecycleScope.launch {
                    showLoading()
                    try {
                        // The runtime type of the response decides which report screen opens. Both
                        // screens get the same reportId and isFromTrain=false extras.
                        val singleReport = repository.getSingleReport(
                                it.reportId,
                                DeviceInfo.appVersion,
                                AppConfig.authorizationHeader
                        )
                        if (singleReport is NewSingleReportResponse) {
                            val intent = Intent(this@HomeWorkHistoryActivity, ChildTrainReportActivity::class.java)
                            intent.putExtras(bundleOf(
                                    "reportId" to it.reportId,
                                    "isFromTrain" to false
                            ))
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@HomeWorkHistoryActivity, HomeWorkOldReportActivity::class.java)
                            intent.putExtras(bundleOf(
                                    "reportId" to it.reportId,
                                    "isFromTrain" to false
                            ))
                            startActivity(intent)
                        }
                    } catch (it: Throwable) {
                        // A toast is shown only when ErrorHandler.handleError returns false for
                        // the error.
                        if (!ErrorHandler.handleError(it)) {
                            this@HomeWorkHistoryActivity.showToast(getString(R.string.fetch_data_error))
                        }
                    }finally {
                        // Runs on success, on failure and on cancellation, so the loading
                        // indicator never stays visible.
                        hideLoading()
                    }
                }

            }
        }
        dataAdapter.submitList(data)
        rv_data.run {
            layoutManager = LinearLayoutManager(this@HomeWorkHistoryActivity)
            adapter = dataAdapter
        }
    }

    companion object {
        /**
         * These constants are only compared against attentionOrder and timeOrder. The values sent
         * to the server are the separate sortType numbers.
         */
        const val SORT_ASCENDING = 1
        const val SORT_DESCENDING = 2
    }

    fun initPresenter() {
    }
}
