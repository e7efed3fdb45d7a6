/*
 * Shows a user's training history as one indicator tab per plan, a day calendar, and a list of
 * daily records for the selected plan. After the view is created, a coroutine builds the calendar,
 * loads the plan summary and each plan's daily records into a shared map keyed by planId, and then
 * opens the tab with the highest planId. Switching tabs reads that map, or fetches the plan first
 * if it is missing, and rebuilds the history list. Tapping a record opens a report screen chosen
 * by the record's type.
 */
package app.focus.trainrecord

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.showToast
import app.coroutine.zip
import app.base.BaseFragment
import app.common2.AppConfig
import focus.app.dialog.ScrollListener
import app.domain.repository.TrainPlanRepository
import app.brisano.TrainCalendarViewModel
import app.media.player.ErrorHandler
import app.network.api.TrainingApi
import app.util.TimeFormatter
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import kotlinx.coroutines.launch
import app.log.LogUtil
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusProgressBar
import tech.velvivan.focusnow.component.HorizontalIndicatorView
import tech.velvivan.focusnow.component.LeanTextView
import tech.velvivan.focusnow.train.activity.FocusTrainSummeryActivity
import tech.velvivan.focusnow.train.activity.OldTrainReportActivity
import tech.velvivan.focusnow.train.activity.OneDayTrainReportActivity
import tech.velvivan.focusnow.train.model.CalenderData
import tech.velvivan.focusnow.train.model.DailyRecord
import tech.velvivan.focusnow.train.model.PlanRecord
import tech.velvivan.focusnow.train.model.SummaryPlanRecord
import tech.velvivan.focusnow.train.process.FocusDayReportActivity
import tech.velvivan.focusnow.ui.widget.TekoTextView

class FocusTrainRecordFragment : BaseFragment() {
    /**
     * Serves both the plan summary and the per-plan daily records used by every loading path
     * below.
     */
    private val reportRepository: TrainingApi by inject()
    private val planViewModel: TrainPlanRepository by inject()

    private val calendarViewModel: TrainCalendarViewModel by viewModel()
    /**
     * Created once in setupCalendar. updateHistoryList submits fresh day lists to it later, so
     * setupCalendar must run before any history list is built.
     */
    private lateinit var calendarAdapter:ItemAdapter<CalenderData>

    /**
     * Assigned only in updateReport after a successful load. updateReportList and setupIndicator
     * read it, so neither may run before that assignment.
     */
    private lateinit var summaryPlanRecord: SummaryPlanRecord
    /**
     * Stays at -1 until the first successful load or the first tab scroll. updateReport uses the
     * negative value to decide whether the tabs still need to be set up.
     */
    private var selectedTabIndex:Int = -1

    override fun getLayoutId(): Int = R.layout.focus_fragment_train_history_record

    override fun onFirstLaunch() {
    }

    private fun initData(){

        // The history list's layout manager is set here once. updateHistoryList later only swaps
        // adapters.
        requireView().findViewById<RecyclerView>(R.id.rv_train_history_list).layoutManager = activity?.let { LinearLayoutManager(it) }

        showLoading()
        // The steps run in order. The calendar adapter must exist before updateReport can reach
        // updateHistoryList, and the indicator is focused only after its tabs have been set.
        lifecycleScope.launch {
            val daysList = calendarViewModel.takeCycleDays()
            setupCalendar(daysList)
            updateReport()
            refreshTodayPlan()
            view?.findViewById<HorizontalIndicatorView>(R.id.indicator)?.focusToLastView()
        }
    }

    private fun setupIndicator(){
        val typeList: MutableList<Int> = mutableListOf()
        // Tabs are added in ascending planId order. updateReportList sorts the same way, so a tab
        // index maps to the same plan in both places.
        summaryPlanRecord.planRecords?.sortedBy { it.planId }?.forEach {
            typeList.add(it.type)
        }
        requireView().findViewById<HorizontalIndicatorView>(R.id.indicator).setTabs(typeList)
    }

    /**
     * The isAdded guard keeps requireView from being reached when the fragment has no view.
     */
    fun refreshReportList(index:Int){
        if(this.isAdded)
            updateReportList(index)
    }

    private fun updateReportList(tabIndex:Int) {
        // Sorting by planId keeps tabIndex in line with the order of the tabs built in
        // setupIndicator.
        val planRecords = summaryPlanRecord.planRecords?.sortedBy { it.planId }
        // An empty map means no plan's records have loaded yet, so nothing is drawn until
        // updateReport has filled it.
        if(dailyRecordMap.isEmpty()){ return }
        if(planRecords != null && planRecords.isNotEmpty()){
            // tabIndex must lie between 0 and size - 1. The initial call passes size - 1, which is
            // the plan with the highest planId.
            val planRecord = planRecords[tabIndex]
            val planId = planRecord.planId
            val planId2report = planRecord.reportId

            // a finished plan shows its summary report instead of the calendar
            this.requireView().findViewById<View>(R.id.view_21report).visibility = if(planId2report!=null) View.VISIBLE else View.GONE
            this.requireView().findViewById<View>(R.id.cs_calender).visibility = if(planId2report!=null) View.GONE else View.VISIBLE
            this.requireView().findViewById<View>(R.id.view_21report).setOnClickListener { view ->
                openSummaryActivity(planRecord, view)
            }

            // A missing key means the plan was never fetched. A plan that was fetched but has no
            // records holds an empty list, so it is not fetched again.
            if(dailyRecordMap.get(planId) == null)
                lifecycleScope.launch {
                    // If the fetch fails, the map still has no entry, and updateHistoryList then
                    // submits a null list.
                    fetchReport(planId)
                    updateHistoryList(planRecord,planId)
                }
            else
                updateHistoryList(planRecord,planId)
        }
    }

    /**
     * Only the plan's reportId is passed on. The view argument plays no part in the launch.
     */
    private fun openSummaryActivity(planRecord: PlanRecord, view: View) {
        activity?.let {
            val intent = Intent(it,FocusTrainSummeryActivity::class.java)
            intent.putExtras(
                bundleOf(
                    "reportId" to planRecord.reportId
                )
            )
            it.startActivity(intent)
        }

    }

    /**
     * Filled by updateReport for every plan and by fetchReport for single plans. Each value is
     * non-null because responses go through orEmpty.
     */
    private val dailyRecordMap: HashMap<Int,List<DailyRecord>> by lazy {
        HashMap<Int,List<DailyRecord>>()
    }

    /**
     * On success, stores the plan's records in dailyRecordMap. On failure, shows a toast unless
     * ErrorHandler consumed the error, and leaves the map unchanged. The loading dialog is hidden on
     * both paths.
     */
    private suspend fun fetchReport(planId:Int){
        showLoading()
        try {
            val report = reportRepository.getDailyRecords(AppConfig.getAuthorizationHeader(), planId)
            // orEmpty stores a null response as an empty list. The key is then present, so
            // updateReportList will not fetch this plan again.
            dailyRecordMap.put(planId, report.orEmpty())
        } catch (e: Throwable) {
            if (!ErrorHandler.handleError(e)) {
                activity?.let {
                    it.showToast(getString(R.string.fetch_data_error))
                }
            }
            LogUtil.log("Record Error:${e}")
        } finally {
            resetActivity()
        }
    }

    /**
     * Builds the calendar adapter and grid once. Each cell shows the day's pos and a finish mark
     * driven by isFinish.
     */
    private fun setupCalendar(calendarList: List<CalenderData>) {
        calendarAdapter = ItemAdapter(
            R.layout.focus_train_report_calender_item_layout,
            onBind = { holder, it ->
                holder.containerView.findViewById<ImageView>(R.id.iv_finish).visibility = if(it.isFinish) View.VISIBLE else View.INVISIBLE
                holder.containerView.findViewById<TekoTextView>(R.id.tv_day).text = (it.pos).toString()
            }
        )

        requireView().findViewById<RecyclerView>(R.id.rv_train_calendar).let {
            // Eight cells per row.
            it.layoutManager = GridLayoutManager(requireContext(), 8)
            // With the item animator removed, resubmitting the list with changed isFinish flags
            // does not animate the cells.
            it.itemAnimator = null
            it.setHasFixedSize(true)
            it.adapter =calendarAdapter
        }
        calendarAdapter.submitList(calendarList)

    }

    /**
     * Returns one title color for any positive score and another for zero or negative scores, so
     * untrained categories look muted.
     */
    private fun colorForFocus(focus: Double): Int {
        return if (focus > 0.0)
            Color.parseColor("#333333")
        else
            Color.parseColor("#D8D8D8")
    }

    private fun updateHistoryList(planRecord:PlanRecord,planId:Int){
        val dailyRecordList = dailyRecordMap.get(planId)
        // Dispatches on the record's type: 0 and 1 open a report screen at once, 2 checks version
        // support first, and any other type does nothing.
        val onRecordClick:(d:DailyRecord) -> Unit = fun (dailyRecord:DailyRecord) {
            when (dailyRecord.type) {
                0 -> {
                    this.requireActivity().let {
                        val intent = Intent(it,OldTrainReportActivity::class.java)
                        intent.putExtras(
                            bundleOf(
                                "reportId" to dailyRecord.reportId
                            )
                        )
                        it.startActivity(intent)
                    }

                }
                1 -> {
                    this.requireActivity().let {
                        val intent = Intent(it, FocusDayReportActivity::class.java)
                        intent.putExtras(
                            bundleOf(
                                "reportId" to dailyRecord.reportId
                            )
                        )
                        it.startActivity(intent)
                    }

                }
                2 -> {

                    // Type 2 needs a suspending version check, so it runs in a coroutine behind
                    // the loading dialog. resetActivity runs whether the launch succeeds or fails.
                    lifecycleScope.launch {
                        showLoading()
                        try {
                            if(calendarViewModel.isVersionSupported()) {
                                // Sent as "isFromTrain" = false, because this screen is opened
                                // from the history list and not from a training session.
                                val displayReport = false
                                this@FocusTrainRecordFragment.requireActivity().let {
                                    val intent = Intent(it,OneDayTrainReportActivity::class.java)
                                    intent.putExtras(
                                        bundleOf(
                                            "reportId" to dailyRecord.reportId,
                                            "isFromTrain" to displayReport
                                        )
                                    )
                                    it.startActivity(intent)
                                }
                            }
                            else {
                                this@FocusTrainRecordFragment.requireActivity().let {
                                    val intent = Intent(it, FocusDayReportActivity::class.java)
                                    intent.putExtras(
                                        bundleOf(
                                            "reportId" to dailyRecord.reportId
                                        )
                                    )
                                    it.startActivity(intent)
                                }

                            }

                        } catch (e: Throwable) {
                            // When ErrorHandler does not consume the error, a generic fetch-error
                            // toast is shown instead.
                            if (!ErrorHandler.handleError(e)) {
                                this@FocusTrainRecordFragment.requireActivity().showToast(
                                    getString(R.string.fetch_data_error)
                                )
                            }
                        } finally {
                            resetActivity()
                        }
                    }

                }
            }
        }

        // Plans of type 1 use the older row layout with stability, average-attention and
        // immersion-speed bars. They skip the calendar marking done in the other branch.
        if(planRecord.type == 1) {
            val mAdapter = ItemAdapter<DailyRecord>(
                R.layout.focus_train_history_old_item_layout,
                onBind = { holder, item ->
                    holder.containerView.findViewById<TextView>(R.id.tv_tag).text = item.title
                    holder.containerView.findViewById<FocusProgressBar>(R.id.pb_stable)
                        .setProgressWithoutColor(item.stability * 1.0 / 100)
                    holder.containerView.findViewById<FocusProgressBar>(R.id.pb_average)
                        .setProgressWithoutColor(item.avgAttention * 1.0 / 100)
                    holder.containerView.findViewById<FocusProgressBar>(R.id.pb_speed)
                        .setProgressWithoutColor(item.immersionSpeed * 1.0 / 100)

                    holder.containerView.findViewById<LeanTextView>(R.id.day_old_index).setmDegrees(-45)
                    if (item.status==0){
                        holder.containerView.findViewById<View>(R.id.rl_done_old_tag).visibility = View.GONE
                        holder.containerView.findViewById<ConstraintLayout>(R.id.cs_his_old_record).setBackgroundResource(R.drawable.focus_bg_round_report_gray_shape)
                    }else{
                        holder.containerView.findViewById<LeanTextView>(R.id.day_old_index).setText("Day"+item.heaven)
                    }
                }
            ).setOnCreate { holder, view ->
                holder.setItemClickListener(holder.containerView) {
                    val dailyRecord = it
                    onRecordClick(dailyRecord)
                }
            }
            // A null list can reach the adapter here when the fetch in updateReportList failed.
            mAdapter.submitList(dailyRecordMap.get(planId))
            requireView().findViewById<RecyclerView>(R.id.rv_train_history_list).adapter = mAdapter

        }else{
            val mAdapter = ItemAdapter<DailyRecord>(
                R.layout.focus_train_history_item_layout,
                onBind = { holder, item ->
                    holder.containerView.findViewById<LeanTextView>(R.id.ltv_day_index).setmDegrees(-45)
                    holder.containerView.findViewById<TextView>(R.id.tv_time).text = TimeFormatter.format(item.completedTime,
                        if (AppConfig.isChineseLanguage()) TimeFormatter.FORMAT_CHINESE else TimeFormatter.FORMAT_ENGLISH)
                    holder.containerView.findViewById<TextView>(R.id.tv_gold_count).text = "+${item.award}"
                    holder.containerView.findViewById<FocusProgressBar>(R.id.pb_attention_data)
                        .setProgress(item.focus * 1.0 / 100, isDrawText = true)
                    holder.containerView.findViewById<TextView>(R.id.tv_attention_title)
                        .setTextColor(colorForFocus(item.focus))
                    holder.containerView.findViewById<FocusProgressBar>(R.id.pb_efficient_operation_data)
                        .setProgress(item.homework * 1.0 / 100, isDrawText = true)
                    holder.containerView.findViewById<TextView>(R.id.tv_efficient_operation_title)
                        .setTextColor(colorForFocus(item.homework))
                    holder.containerView.findViewById<FocusProgressBar>(R.id.pb_meditation_data)
                        .setProgress(item.meditation * 1.0 / 100, isDrawText = true)
                    holder.containerView.findViewById<TextView>(R.id.tv_meditation_title)
                        .setTextColor(colorForFocus(item.meditation))
                    holder.containerView.findViewById<FocusProgressBar>(R.id.pb_neural_fb_data)
                        .setProgress(item.neuralfeedback * 1.0 / 100, isDrawText = true)
                    holder.containerView.findViewById<TextView>(R.id.tv_neural_fb_title)
                        .setTextColor(colorForFocus(item.neuralfeedback))

                    if (item.status==0){
                        holder.containerView.findViewById<View>(R.id.rl_done_tag).visibility = View.GONE
                        holder.containerView.findViewById<ConstraintLayout>(R.id.cs_his_record).setBackgroundResource(R.drawable.focus_bg_round_report_gray_shape)
                    }else{
                        holder.containerView.findViewById<LeanTextView>(R.id.ltv_day_index).setText("Day"+item.heaven)
                    }
                }).setOnCreate { holder, view ->
                holder.setItemClickListener(holder.containerView) {
                    val dailyRecord = it
                    onRecordClick(dailyRecord)
                }
            }

            mAdapter.submitList(dailyRecordMap.get(planId))
            requireView().findViewById<RecyclerView>(R.id.rv_train_history_list).adapter = mAdapter
            // mark as many calendar days finished as there are completed records
            val completedCount = dailyRecordList?.count { it.status == 1 }?:0
            // A fresh day list is taken for each plan, so flags set for one plan are not carried
            // over to another.
            val daysList = calendarViewModel.takeCycleDays()
            // Marks the first completedCount days only when the cycle has at least that many days.
            // With 3 completed records and 21 days, indices 0 to 2 are marked. If the count is
            // larger than the number of days, no day is marked.
            if(daysList.count() >= completedCount && completedCount > 0){
                for (index in 0 until completedCount)
                    daysList.get(index).isFinish = true
            }
            calendarAdapter.submitList(daysList)
        }
    }

    private fun setupIndicatorListener(){
        // Attached before the tabs exist. Each scroll redraws the chosen plan and records the
        // index, which makes later updateReport calls keep the current tab.
        requireView().findViewById<HorizontalIndicatorView>(R.id.indicator).setTabSelectedListener(object : ScrollListener {
            override fun onScrolled(currentIndex: Int, scrollType: Int) {
                updateReportList(currentIndex)
                selectedTabIndex = currentIndex
            }
        })

    }

    private suspend fun updateReport(){
        try {
            // A null summary returns early. The finally block still runs resetActivity, and the
            // tabs are never set up.
            val summaryPlanRecord = reportRepository.getSummaryPlanRecord(AppConfig.getAuthorizationHeader()) ?: return
            if (summaryPlanRecord.planRecords != null)
                // Loads daily records for every plan through zip before the tabs are built. An
                // exception from any of these calls jumps to the catch, skipping the tab setup
                // below.
                zip(*summaryPlanRecord.planRecords.map {
                    suspend {
                        val dailyRecords = reportRepository.getDailyRecords(
                            AppConfig.getAuthorizationHeader(),
                            it.planId
                        )
                        dailyRecordMap[it.planId] = dailyRecords.orEmpty()
                    }
                }.toTypedArray())

            LogUtil.log("dailyRecordMap: ${dailyRecordMap}")

            // The tabs are set up only while no tab has been chosen. After that, the summary and
            // the selection are left as they are.
            if(selectedTabIndex < 0) {
                this@FocusTrainRecordFragment.summaryPlanRecord = summaryPlanRecord
                setupIndicator()
                if (summaryPlanRecord.planRecords != null) {
                    // The initial tab is the last one in planId order.
                    updateReportList(summaryPlanRecord.planRecords.size - 1)
                    selectedTabIndex = summaryPlanRecord.planRecords.size - 1
                }
            }
        } catch (e: Throwable) {
            if (!ErrorHandler.handleError(e)) {
                activity?.let {
                    it.showToast(getString(R.string.fetch_data_error))
                }
            }
            LogUtil.log("Record Error:${e}")
        } finally {
            resetActivity()
        }
    }

    /**
     * Refreshes the current training plan. Errors go to ErrorHandler, and no toast is shown
     * whatever it returns.
     */
    private suspend fun refreshTodayPlan(){
        try {
            planViewModel.refreshTrainPlan()
        }catch (e:Throwable){
            ErrorHandler.handleError(e)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is attached first, so a tab selection made while initData is still loading
        // goes through updateReportList.
        setupIndicatorListener()
        initData()
    }

}
