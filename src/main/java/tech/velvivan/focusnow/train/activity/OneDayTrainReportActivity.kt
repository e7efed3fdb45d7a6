/*
 * Shows one day's training report, found by the report id passed in the intent. loadReport fetches
 * a DailyReport from the repository, and setUpDada fills two copies of the summary: the on-screen
 * one and a share layout. It also fills a four-slot chart list, a fixed four-tab row that scrolls
 * that list, and the self-evaluation tag grid. When the report carries an evaluationId, a second
 * request loads the stored tags and text; otherwise the submit form stays visible. Submitting
 * posts a SelfEvaluateBody and then calls loadReport again. preSelectedTab and the lazily built
 * list are the state kept between binds and clicks.
 */
package tech.velvivan.focusnow.train.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.log.LogUtil
import kotlinx.android.synthetic.main.activity_one_day_report.*
import kotlinx.android.synthetic.main.activity_one_day_report.view.*
import kotlinx.android.synthetic.main.focus_train_daily_report_item_layout.*
import kotlinx.android.synthetic.main.focus_train_self_eva_item.*
import kotlinx.android.synthetic.main.item_day_report_tab_layout.*
import kotlinx.android.synthetic.main.item_day_single_report_data_layout.*
import kotlinx.android.synthetic.main.item_day_single_report_data_layout.view.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.common2.AppConfig
import app.common2.getString as getString2
import app.di.UserSession
import app.reward.analytics.trackAction
import app.focus.attention.toEegData
import q.a.b.i.deviceinfo.DeviceInfo
import app.media.player.ErrorHandler
import app.network.api.TrainingApi as TrainPlanService
import tech.velvivan.focusnow.domain.model.DailyReport
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.attentionValuesForChart
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.main.MainActivity
import app.reward.dialog.loadAvatar
import app.brisano.TrainShareViewModel as FocusTrainReportViewModel
import app.train.chain.countAttentionLevels
import app.train.chain.formatOneDecimal
import app.train.chain.parseDuration
import tech.velvivan.focusnow.train.model.SelfCommentTab
import tech.velvivan.focusnow.train.model.SelfEvaluateBody
import tech.velvivan.focusnow.train.process.FocusTrainShareResultActivity
import app.util.TimeFormatter
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import app.android.ui.dp
import app.android.ui.showToast
import kotlin.math.roundToInt

/**
 * Expects the extras "isFromTrain" and "reportId"; every request and the share screen use the id
 * read from them.
 */
class OneDayTrainReportActivity : BaseActivity() {

    /**
     * Koin-injected; in this screen it is used only to fetch the stored self-evaluation.
     */
    private val trainPlanService: TrainPlanService by inject()
    /**
     * Supplies the daily report and accepts the submitted self-evaluation.
     */
    private val trainRepository: TrainPlanRepository by inject()
    private val mViewModel: FocusTrainReportViewModel by viewModel()

    /**
     * Defaults to true when the extra is absent; it is only forwarded to the share screen.
     */
    private val isFromTrain by lazy { intent.getBooleanExtra("isFromTrain", true) }

    /**
     * Defaults to -1 when the extra is absent, and that value is passed on to every request
     * unchanged.
     */
    private val reportId by lazy { intent.getIntExtra("reportId", -1) }

    /**
     * The view currently marked selected in the tab row, kept so that a click can clear it before
     * selecting another.
     */
    private var preSelectedTab: View? = null

    /**
     * Built once on first access; its entries' selected flags are flipped by tag clicks in
     * setUpCommentTag and read by onContinueClicked, so adapter positions must match list indexes.
     */
    private val list by lazy {
        mViewModel.getTypeList(5).map {
            SelfCommentTab(it, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_day_report)
        loadReport()
        initView()
    }

    /**
     * Always shows four tabs; each slot takes the report item's name when one exists at that
     * index, otherwise the fixed string.
     */
    private fun setupTab(reportData: DailyReport) {
        // A tab position maps directly to a page in rv_data because both lists hold four slots.
        fun scrollDataList(position: Int) {
            rv_data.layoutManager?.scrollToPosition(position)
        }

        val tabNameList = arrayListOf(
            getString(R.string.focus_day_report_tip9),
            getString(R.string.focus_day_report_tip10),
            getString(R.string.focus_day_report_tip11),
            getString(R.string.focus_day_report_tip12)
        )
        val getItemNameList = reportData.items.map {
            it.name
        }
        val oneTimeTabAdapater =
            ItemAdapter<String>(R.layout.item_day_report_tab_layout) { item: String ->
                if (adapterPosition == 0) {
                    preSelectedTab = containerView
                    containerView.isSelected = true
                }

                // Example: with two report items, tabs 0 and 1 show the item names and tabs 2 and
                // 3 show tip11 and tip12.
                if (adapterPosition + 1 <= getItemNameList.size) {
                    tv_tab.text = getItemNameList[adapterPosition]
                } else {
                    tv_tab.text = item
                }
            }.bindEvent {
                // When preSelectedTab already refers to this tab's iv_bg the click is ignored;
                // otherwise the old highlight is cleared and rv_data jumps to the matching page.
                setItemClickListener(containerView) {
                    if (preSelectedTab != iv_bg) {
                        preSelectedTab?.let {
                            it.isSelected = false
                        }
                        iv_bg.isSelected = true
                        preSelectedTab = iv_bg
                        scrollDataList(adapterPosition)
                    }
                }
            }
        oneTimeTabAdapater.submitList(tabNameList)
        // Horizontal scrolling is turned off so the four tabs stay fixed; their spacing comes from
        // the decoration added in initView.
        val mLayoutManager = object :
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        rv_tabs.layoutManager = mLayoutManager
        rv_tabs.adapter = oneTimeTabAdapater
    }

    /**
     * Fills both tag grids, share and on-screen, with the same tags in three columns; only the
     * share grid gets spacing.
     */
    private fun showTagList(tagList: List<String>) {
        rv_comment_tags_share.layoutManager = GridLayoutManager(this, 3)
        rv_comment_tags_share.setHasFixedSize(true)
        rv_comment_tags_share.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                // Outer edges get 7dp and inner edges 7.5dp; e.g. position 4 is column 1, so it
                // gets 7.5dp on both sides.
                val column = position % 3
                outRect.left = dp(if (column == 0) 7.0f else 7.5f)
                outRect.top = dp(7.5f)
                outRect.right = dp(if (column != 2) 7.5f else 7.0f)
                outRect.bottom = dp(7.5f)
            }
        })
        val adapter = ItemAdapter<String>(R.layout.focus_train_daily_report_item_layout)
        { item: String ->
            //更新UI
            tv_report_tag.text = item
        }
        adapter.submitList(tagList)
        rv_comment_tags_share.adapter = adapter
        // The on-screen grid gets no decoration, so its cells sit without added gaps.
        rv_comment_tags.layoutManager = GridLayoutManager(this, 3)
        val tagadapter = ItemAdapter<String>(R.layout.focus_train_daily_report_item_layout)
        { item: String ->
            //更新UI
            tv_report_tag.text = item
        }
        tagadapter.submitList(tagList)
        rv_comment_tags.adapter = tagadapter
    }

    // Not named initData: BaseActivity runs initData() from onPostCreate, and this screen loads from onCreate and on retry.
    private fun loadReport() {
        // Loading is shown before the coroutine starts, and the finally block hides it whatever
        // the outcome.
        showLoading()
        // Runs in lifecycleScope, so the request is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val dailyReport = trainRepository.getDailyReport(
                    reportId,
                    DeviceInfo.getAppVersion(),
                    AppConfig.getAuthorizationHeader()
                )
                LogUtil.d("OneDayTrainReportActivity, dailyReport = $dailyReport")
                // The error view is hidden before the content is filled, so a successful retry
                // replaces a previous error screen.
                setUpErrorView(false)
                setUpDada(dailyReport)
                // evaluationId decides which is shown: the read-only comment blocks (both copies)
                // or the submit form.
                if(null != dailyReport.evaluationId){
                    cl_comment.visibility = View.VISIBLE
                    cl_comment_share.visibility = View.VISIBLE
                    cl_comment_submit.visibility = View.GONE
                    initSelfEvaData(dailyReport.evaluationId)
                }else{
                    cl_comment.visibility = View.GONE
                    cl_comment_share.visibility = View.GONE
                    cl_comment_submit.visibility = View.VISIBLE
                }
            } catch (e: Throwable) {
                // Any failure is logged. The generic toast is shown only if ErrorHandler did not
                // handle the failure, and the error view with its retry button then replaces the
                // content.
                LogUtil.e(e, "OneDayTrainReportActivity, loadReport")
                if (!ErrorHandler.handleError(e)) {
                    showToast(getString(R.string.fetch_train_plan_error))
                }
                setUpErrorView(true)
            } finally {
                hideLoading()
            }
        }
    }

    /**
     * The argument is the evaluationId from the report, used to fetch the stored tags and text.
     */
    private fun initSelfEvaData(dailyReport: Int){
        lifecycleScope.launch {
            try {
                val selfEvaluation =
                    trainPlanService.getSelfEvaluation(dailyReport, AppConfig.getAuthorizationHeader()) ?: return@launch
                // The grids are filled only for a non-empty tag list, so an evaluation without
                // tags shows only its text.
                if (null != selfEvaluation.tags && selfEvaluation.tags.isNotEmpty()) {
                    showTagList(selfEvaluation.tags)
                }
                tv_comment_desc_share.text = selfEvaluation.content
                tv_comment_desc.text = selfEvaluation.content
                hideLoading()
            } catch (e: Throwable) {
                // Cancellation is rethrown so that it is not reported to the user as a fetch
                // error.
                if (e is CancellationException) throw e
                LogUtil.d("self data error:${e}")
                if (!ErrorHandler.handleError(e)) {
                    showToast(getString(R.string.fetch_train_plan_error))
                }
            } finally {
                hideLoading()
            }
        }
    }

    private fun initView() {
        // The left button starts MainActivity rather than running the default back action.
        nav_bar.replaceLeftButton(R.drawable.ic_back_to_home) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // Retry reruns the whole load, including the loading indicator and the error handling.
        tv_try_again.setOnClickListener {
            //重试
            loadReport()
        }
        tv_share_to_facilitator.setOnClickListener { }
        tv_commit.setOnClickListener {
            onContinueClicked()
        }
        // Adds a 19dp right gap after each tab except position 3, the last of the four.
        rv_tabs.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                if (position == 3) {
                    return
                }
                outRect.right = dp(19f)
            }
        })
    }

    /**
     * Switches one chart page between its empty placeholder and its label, chart and data rows.
     */
    private fun itemEmptyUi(isEmpty: Boolean, containerView: View) {
        containerView.cl_empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        containerView.ll_label.visibility = if (isEmpty) View.GONE else View.VISIBLE
        containerView.cc_chart.visibility = if (isEmpty) View.GONE else View.VISIBLE
        containerView.ll_data.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun onContinueClicked() {
        // Submission needs at least one selected tag or non-blank feedback text; with neither,
        // only the hint toast appears.
        val selectedTabs = list.filter {
            it.selected
        }
        val feedback = et_feedback_edit.text.toString()
        if (selectedTabs.isEmpty() && TextUtils.isEmpty(feedback)) {
            showToast(getString(R.string.focus_train_report_tip74))
        } else {
            lifecycleScope.launch {
                // The tracking call runs first, so it is sent even if the submit later fails.
                trackAction(this@OneDayTrainReportActivity, "fn2.5_train_dailyReport_commit")
                try {
                    showLoading()
                    val tags =
                        selectedTabs.map {
                            it.name
                        }
                    // Only the names of the selected tags are sent, together with the feedback
                    // text and this screen's reportId.
                    val body = SelfEvaluateBody(reportId, tags, feedback, null)
                    trainRepository.submitSelfEvaluation(body)
                    // Reloading fetches the report again, so the new evaluationId switches the
                    // screen from the form to the stored comment. loadReport starts its own
                    // coroutine, so the toast does not wait for it.
                    loadReport()
                    showToast(getString(R.string.focus_train_daily_record_uploaded))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    // The generic toast is shown only when handleError did not deal with the error.
                    if (!ErrorHandler.handleError(e)) {
                        showToast(getString(R.string.send_error))
                    }
                    LogUtil.d("SelfComment Upload Error :$e")
                } finally {
                    hideLoading()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Builds the selectable tag grid from list; each click flips the cell's selected state and
     * mirrors it into the entry at the same position.
     */
    private fun setUpCommentTag() {
        val adapter =
            ItemAdapter<SelfCommentTab>(R.layout.focus_train_self_eva_item) { item: SelfCommentTab ->
                tv_comment_tab.text = item.name
            }.bindEvent {
                setItemClickListener(tv_comment_tab) {
                    // Example: a click on an unselected cell makes both the view and
                    // list[adapterPosition].selected true, and a second click sets both back to
                    // false.
                    val isSelect = tv_comment_tab.isSelected
                    tv_comment_tab.isSelected = !isSelect
                    list[adapterPosition].selected = tv_comment_tab.isSelected
                }
            }
        adapter.submitList(list)
        rv_self_eva.layoutManager = GridLayoutManager(applicationContext, 3)
        rv_self_eva.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                val column = position % 3
                // The first column gets 9dp on the left and the last column 24dp on the right;
                // inner edges get 7.5dp.
                outRect.left = dp(if (column == 0) 9f else 7.5f)
                outRect.top = dp(7.5f)
                outRect.right = dp(if (column == 2) 24f else 7.5f)
                outRect.bottom = dp(7.5f)
            }
        })
        rv_self_eva.adapter = adapter
    }

    /**
     * Called on each successful load. It wires the share button, fills both summary copies, then
     * the tag form and the tabs.
     */
    private fun setUpDada(dailyReport: DailyReport) {
        nav_bar.replaceRightButton(R.drawable.ic_share_white) {
            // The share button reads the item of type 4; if several match the last one wins, and
            // with none the EEG stays null and the score stays 0.0.
            var shareEEG : EEGData ?= null
            var avgScore = 0.0
            dailyReport.items.forEach {
                if (it.type == 4) {
                    shareEEG = it.eegData.toEegData()
                    avgScore = it.averageScore
                }
            }
            trackAction(this, "fn2.5_train_dailyReport_socialContactShare")
            val intent = Intent(this, FocusTrainShareResultActivity::class.java).apply {
                putExtras(
                    bundleOf(
                        "isFromTrain" to isFromTrain,
                        "todayAttention" to avgScore,
                        "shareEEG" to shareEEG,
                        "dayreportId" to reportId
                    )
                )
            }
            startActivity(intent)
        }
        // The share button is shown only when the report has at least four items; INVISIBLE keeps
        // its space in the bar.
        nav_bar.setRightButtonVisibility(if (dailyReport.items.size >= 4) View.VISIBLE else View.INVISIBLE)
        setUpSimilarData(dailyReport, true)
        setUpSimilarData(dailyReport, false)
        setUpCommentTag()
        setupTab(dailyReport)
    }

    /**
     * The error view and the two content containers are always set to opposite visibility.
     */
    private fun setUpErrorView(showError: Boolean) {
        cl_error.visibility = if (showError) View.VISIBLE else View.GONE

        cl_share_container.visibility = if (showError) View.GONE else View.VISIBLE
        cl_container.visibility = if (showError) View.GONE else View.VISIBLE
    }

    /**
     * Type 1 shows peakScore and types 2–4 show bestScore; any other type leaves the labels and
     * values as they were.
     */
    private fun setUpItemSummaryData(itemView: View, item: DailyReport.DailyReportItem) {
        when (item.type) {
            // type 1 is a meditation item
            1 -> {
                itemView.tv_best.text = getString2(R.string.focus_report_tip3)
                itemView.tv_average.text = getString2(R.string.focus_report_tip4)
                itemView.tv_ratio.text = getString2(R.string.summer_report_tip16)
                itemView.tv_cur_best.text = formatOneDecimal(item.peakScore)
                itemView.tv_cur_ave.text = formatOneDecimal(item.averageScore)
            }
            2, 3, 4 -> {
                itemView.tv_best.text = getString2(R.string.focus_report_tip6)
                itemView.tv_average.text = getString2(R.string.focus_report_tip7)
                itemView.tv_ratio.text = getString2(R.string.focus_train_report_tip75)

                itemView.tv_cur_best.text = formatOneDecimal(item.bestScore)
                itemView.tv_cur_ave.text = formatOneDecimal(item.averageScore)
            }
        }
    }

    private fun setUpSummaryInfo(topSummary: View, dailyReport: DailyReport) {
        // "%2d" pads to width two with a space, so day 5 becomes "Day  5" and day 12 becomes "Day
        // 12".
        topSummary.tv_day_num.text = "Day ${String.format("%2d", dailyReport.dayNumber)}"
        topSummary.tv_name.text = UserSession.instance.nickname
        loadAvatar().into(topSummary.ri_avatar)

        // The duration is divided by 60 and rounded; e.g. 150 gives 2.5, which roundToInt turns
        // into 3, followed by the minutes string.
        topSummary.tv_music.text =
            "${dailyReport.duration.div(60f).roundToInt()}${getString(R.string.minutes)}"
        topSummary.tv_awards.text = "+${dailyReport.awards}"

        // The label row is visible only when continueInfo is present; the rows inside it are set
        // by the block below.
        topSummary.rv_label.visibility = if (dailyReport.continueInfo != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The fallback string is used when the report has no comment.
        topSummary.tv_comment.text =
            dailyReport.comment ?: getString(R.string.focus_day_report_tip14)
        dailyReport.continueInfo?.let {
            val days = it.consequentDays
            // The streak row appears only for more than one day: 1 hides it, 3 shows it with the
            // formatted count.
            topSummary.ll_continue_day.visibility = if (days > 1) View.VISIBLE else View.GONE
            topSummary.tv_continue_day.text =
                String.format(getString(R.string.focus_train_report_tip67), days)

            topSummary.ll_beyound_yesterday.visibility =
                if (it.beyondYesterday) View.VISIBLE else View.GONE
            topSummary.ll_new_record.visibility = if (it.newRecord) View.VISIBLE else View.GONE
        }
    }

    /**
     * Runs once for the share copy and once for the on-screen copy; isShareView picks which set of
     * views is filled.
     */
    private fun setUpSimilarData(dailyReport: DailyReport, isShareView: Boolean) {
        val topSummary = if (isShareView) top_summary_share else top_summary
        setUpSummaryInfo(topSummary, dailyReport)
        // With a null timestamp the time text is left unchanged.
        dailyReport.timestamp?.toLong()?.let {
            val formatTime = TimeFormatter.format(it, TimeFormatter.TIME_PATTERN)
            (if (isShareView) tv_time_share else tv_time).text = formatTime
        }

        // There are always four page slots, whatever the item count; each slot value is also the
        // index into items.
        val dailyReportItemTypes = arrayListOf(0, 1, 2, 3)

        // Both this button and cl are hidden for overseas builds or for fewer than four items;
        // both calls set the same result.
        tv_share_to_facilitator.visibility =
            if (AppConfig.isOverseas() || dailyReport.items.size < 4) View.GONE else View.VISIBLE

        cl.visibility = if (AppConfig.isOverseas() || dailyReport.items.size < 4) {
            View.GONE
        } else {
            View.VISIBLE
        }


        val dailyreportItemType =
            ItemAdapter<Int>(R.layout.item_day_single_report_data_layout) { item: Int ->
                if ((adapterPosition + 1) > dailyReport.items.size) {
                    itemEmptyUi(true, containerView)
                } else {
                    itemEmptyUi(false, containerView)
                    val curReprotItem = dailyReport.items[item]
                    val eegData = curReprotItem.eegData.toEegData()
                    val values = eegData.attentionValuesForChart()
                    cc_chart.setValue(values)
                    // The difference between the end and start timestamps, divided by 1000, is
                    // given to the chart as its duration.
                    val timeDuration = (curReprotItem.eegData.endTimestamp - curReprotItem.eegData.startTimestamp) / 1000
                    cc_chart.setDuration(timeDuration)
                    cc_chart.setMeditation(curReprotItem.type == 1)
                    cc_chart.invalidate()
                    setUpItemSummaryData(containerView, curReprotItem)
                    tv_item_name.visibility =
                        if (isShareView) View.VISIBLE else View.GONE
                    if (isShareView) {
                        tv_item_name.text = curReprotItem.name
                    }
                    // The meditation flag changes how countAttentionLevels splits the values. The
                    // rows below read its fields differently for each type.
                    val durationProportion = countAttentionLevels(values, curReprotItem.type == 1)
                    when (curReprotItem.type) {
                        // Type 1 uses two rows and hides the third row and its label. mutate()
                        // gives each label its own drawable, so a tint does not spill onto other
                        // views that share the background.
                        1 -> {
                            tv_high_duration.text =
                                getString(R.string.focus_train_report_tip64) + durationProportion.lowDuration
                            tv_mid_dration.text =
                                getString(R.string.focus_train_report_tip65) + durationProportion.highDuration
                            tv_low_duration.visibility = View.INVISIBLE
                            (label_high.background.mutate() as GradientDrawable).setTint(
                                Color.parseColor("#FF172B88")
                            )
                            (label_mid.background.mutate() as GradientDrawable).setTint(
                                Color.parseColor("#FFF75E36")
                            )
                            label_low.visibility = View.INVISIBLE
                            // The ratio is the value parseDuration gives for lowDuration, times
                            // 100, divided by the number of chart values; e.g. 30 of 120 values
                            // gives "25.0%".
                            containerView.tv_ratio_cur.text =
                                (formatOneDecimal(
                                    durationProportion.lowDuration
                                        .parseDuration(durationProportion.lowDuration)
                                        .times(100f)
                                        .div(values.size)
                                ) + "%")
                        }
                        else -> {
                            // The wander row reads lowDuration, the general row reads midDuration
                            // and the selfless row reads highDuration. All three labels are made
                            // visible again, because a recycled page may have hidden them.
                            tv_high_duration.text =
                                getString(R.string.wander_time) + durationProportion.lowDuration
                            tv_mid_dration.text =
                                getString(R.string.general_time) + durationProportion.midDuration
                            tv_low_duration.text =
                                getString(R.string.selfless_time) + durationProportion.highDuration
                            tv_low_duration.visibility = View.VISIBLE
                            (label_high.background.mutate() as GradientDrawable).setTint(
                                Color.parseColor("#FF172B88")
                            )
                            (label_mid.background.mutate() as GradientDrawable).setTint(
                                Color.parseColor("#FFF9AD6C")
                            )
                            (label_low.background.mutate() as GradientDrawable).setTint(
                                Color.parseColor("#FFF75E36")
                            )
                            label_low.visibility = View.VISIBLE
                            // For non-meditation items the ratio is based on highDuration, using
                            // the same per-value formula as above.
                            containerView.tv_ratio_cur.text =
                                (formatOneDecimal(
                                    durationProportion.highDuration
                                        .parseDuration(durationProportion.highDuration)
                                        .times(100f)
                                        .div(values.size)
                                ) + "%")
                        }
                    }
                }
            }.bindEvent {
                // The click listener does nothing, so taps on a chart page have no effect.
                setItemClickListener(containerView) {}
            }
        dailyreportItemType.submitList(dailyReportItemTypes)
        // The share copy stacks its pages vertically and the on-screen copy lays them out
        // horizontally. Scrolling is disabled in both directions, so only scrollToPosition from
        // the tabs moves the on-screen list.
        val mLayoutManager = object :
            LinearLayoutManager(this, if (isShareView) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false) {
            // Default item params match the parent width, so each page fills the list's width.
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            override fun canScrollHorizontally(): Boolean {
                return false
            }

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        if (!isShareView) {
            // attachToRecyclerView throws if a fling listener is already set, so this check stops
            // a reload or retry from attaching a second snap helper.
            if (rv_data.onFlingListener == null) {
                LinearSnapHelper().attachToRecyclerView(rv_data)
            }
        }
        // Both copies get a fresh layout manager and adapter each time, so a reload redraws the
        // pages from the new report.
        val mSummaryRv = if (isShareView) rv_data_share else rv_data
        mSummaryRv.layoutManager = mLayoutManager
        mSummaryRv.adapter = dailyreportItemType
    }
}
