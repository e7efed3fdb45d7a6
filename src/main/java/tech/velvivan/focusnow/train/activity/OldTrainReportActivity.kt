/*
 * Shows a stored training report for the id passed in the launching intent. onCreate reads the id,
 * then initView styles the navigation bar and level labels and, when the id is positive, starts
 * two coroutines on the lifecycle scope. Each coroutine fetches the report from the repository in
 * a different format and fills the same title, star row, attention chart, tags, reviews and
 * attention figures, so the values from whichever request finishes last stay on screen. Each
 * coroutine shows loading, sends failures to ErrorHandler with a toast fallback, and hides loading
 * in finally, while a scroll listener ties the navigation bar's background to the scroll offset.
 */
package tech.velvivan.focusnow.train.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import kotlinx.android.synthetic.main.activity_old_train_report_layout.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import app.android.ui.showToast
import app.common2.AppConfig
import q.a.b.i.deviceinfo.DeviceInfo
import app.domain.repository.TrainPlanRepository
import app.focus.attention.toEegData
import app.media.player.ErrorHandler
import app.reward.dialog.DivisionBinder
import app.train.chain.countAttentionLevels
import app.train.chain.divisionIndex
import app.train.chain.resultToScore
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.domain.model.DailyReport
import tech.velvivan.focusnow.domain.model.course.attentionValuesForChart
import tech.velvivan.focusnow.train.model.OldSingleReportResponse
import tech.velvivan.focusnow.utility.SpanUtils
import train.session.applyNavBarAlpha
import kotlin.math.roundToInt

class OldTrainReportActivity : BaseActivity() {

    /**
     * Resolved lazily through Koin on first access, which happens inside the coroutines.
     */
    private val repository: TrainPlanRepository by inject()

    /**
     * -1 marks a missing id; initView loads only for ids above zero, so a missing extra, zero or a
     * negative value leaves the layout's default content.
     */
    private var reportId = -1
    @SuppressLint("SetTextI18n")
    private fun initView() {
        // The bar starts with a fully transparent white background, and the scroll listener later
        // passes the scroll offset and this bar to applyNavBarAlpha.
        nav_bar.background = ColorDrawable(Color.WHITE).apply {
            alpha = 0
        }
        // Posting delays binding the listener until the current main-thread work, including this
        // setup, has finished.
        nav_bar.post { bindScrollListener() }
        nav_bar.replaceLeftButton(R.drawable.focus_ic_close_white) { finish() }

        (label_high.background as GradientDrawable).setColor(Color.parseColor("#FA3A00"))
        (label_mid.background as GradientDrawable).setColor(Color.parseColor("#FF9D4B"))
        (label_low.background as GradientDrawable).setColor(Color.parseColor("#297DFC"))
        // Both requests below are started only inside this check, so they share the same id guard.
        if (reportId > 0) {
            // This first request shows loading before launch, while the second calls showLoading
            // inside its coroutine.
            showLoading()
            // Daily report for this id
            lifecycleScope.launch {
                try {
                    // A suspending call that receives the app version and authorization header on
                    // each request; any exception it throws lands in the catch below.
                    val dailyReport = repository.getDailyReport(
                        reportId,
                        DeviceInfo.getAppVersion(),
                        AppConfig.getAuthorizationHeader()
                    )
                    val dailyReportList: List<DailyReport.DailyReportItem> = dailyReport.items
                    // With an empty list, nothing on screen changes, but finally still hides
                    // loading.
                    if (dailyReportList.isNotEmpty()) {
                        val dailyReportItem: DailyReport.DailyReportItem = dailyReportList[0]
                        if (!TextUtils.isEmpty(dailyReportItem.entityName)) {
                            // The minutes are the duration divided by 60, plus 0.5, then truncated
                            // by toInt. A floating duration of 150 gives 2.5 + 0.5 = 3, but an
                            // integer duration is divided first, giving 150 / 60 = 2, then 2.5,
                            // then 2.
                            tv_report_item_title.text = SpanUtils()
                                .append(dailyReportItem.entityName.orEmpty())
                                .append("（" + ((dailyReportItem.duration / 60 + 0.5).toInt())  + getString(R.string.min) + "）")
                                .setFontSize(12, true)
                                .create()
                        }
                        // Here the star count comes from resultToScore, whereas the single-report
                        // path uses divisionIndex on its result.
                        val starCount =
                            this@OldTrainReportActivity.resultToScore(dailyReportItem.result)
                        DivisionBinder.fillStars(this@OldTrainReportActivity, ll_stars_container, 5, starCount)
                        // The same list feeds the chart and countAttentionLevels, so the level
                        // durations match what is drawn.
                        val chartData = dailyReportItem.eeg.toEegData().attentionValuesForChart()
                        chart.setValue(chartData)
                        // The timestamp difference is divided by 1000; with integer timestamps
                        // 61500 apart this gives 61.
                        chart.setDuration(
                            (dailyReportItem.eeg.endTimestamp - dailyReportItem.eeg.startTimestamp) / 1000
                        )
                        // Forces a redraw so the new values and duration take effect.
                        chart.invalidate()
                        val countAttentionSquare = countAttentionLevels(chartData)
                        tv_high_duration.text = getString(R.string.selfless_time) + countAttentionSquare.highDuration
                        tv_mid_dration.text =  getString(R.string.general_time) + countAttentionSquare.midDuration
                        tv_low_duration.text = getString(R.string.wander_time) + countAttentionSquare.lowDuration
                        // Only the first three labels are shown, because indices above 2 match no
                        // branch; a null list leaves the tags as the layout defines them.
                        dailyReportItem.reviewLabels?.forEachIndexed { index: Int, item: String ->
                            when (index) {
                                0 ->
                                    tv_tag1.apply {
                                        visibility =
                                            View.VISIBLE
                                        text  = item
                                    }
                                1 ->
                                    tv_tag2.apply {
                                        visibility =
                                            View.VISIBLE
                                        text  = item
                                    }
                                2 ->
                                    tv_tag3.apply {
                                        visibility =
                                            View.VISIBLE
                                        text  = item
                                    }
                            }
                        }
                        // Works like the labels above: at most three reviews become visible, and a
                        // null list changes nothing.
                        dailyReportItem.reviews?.forEachIndexed { index: Int, item: String ->
                            when (index) {
                                0 ->
                                    tv_review_1.apply {
                                        text = item
                                        visibility =
                                            View.VISIBLE
                                    }
                                1 ->
                                    tv_review_2.apply {
                                        text = item
                                        visibility =
                                            View.VISIBLE
                                    }
                                2 ->
                                    tv_review_3.apply {
                                        text = item
                                        visibility =
                                            View.VISIBLE
                                    }
                            }
                        }
                        // String.format uses the default locale, so 72.36 shows as "72.4", or with
                        // a comma where the locale uses one.
                        tv_min_attention.text = "%.1f".format(dailyReportItem.maxAttention)
                        tv_average_attention.text = "%.1f".format(dailyReportItem.avgAttention)
                        // roundToInt rounds ties upward, so 37.5 becomes "38%". A NaN rank makes
                        // it throw, and the catch below handles that.
                        tv_rank.text = dailyReportItem.avgAttentionRank.roundToInt().toString() + "%"
                        tv_tip.text = dailyReportItem.tips
                    }
                } catch (t: Throwable) {
                    // If handleError returns false, the error was not handled there, so the
                    // generic fetch-error toast is shown.
                    if (!ErrorHandler.handleError(t)) {
                        showToast(getString(R.string.fetch_data_error))
                    }
                } finally {
                    // Running in finally hides loading after success, an empty result, an
                    // exception or cancellation of the scope.
                    hideLoading()
                }
            }


            // Single report in the old response format
            lifecycleScope.launch {
                showLoading()
                try {
                    val singleReport = repository.getSingleReport(
                        reportId,
                        DeviceInfo.getAppVersion(),
                        AppConfig.getAuthorizationHeader()
                    )
                    // Only this response type fills the views; any other result leaves them as
                    // they are, apart from hiding loading.
                    if (singleReport is OldSingleReportResponse) {
                        if (!TextUtils.isEmpty(singleReport.entityName)) {
                            tv_report_item_title.text = SpanUtils()
                                .append(singleReport.entityName.orEmpty())
                                .append("（" + ((singleReport.duration / 60 + 0.5).toInt())  + getString(R.string.min) + "）")
                                .setFontSize(12, true)
                                .create()
                        }
                        // The stars are passed as a total of 5 together with this index, which
                        // DivisionBinder uses to fill the row.
                        val starCount =
                            this@OldTrainReportActivity.divisionIndex(singleReport.result)


                        DivisionBinder.fillStars(
                            this@OldTrainReportActivity,
                            ll_stars_container,
                            5,
                            starCount
                        )


                        // Unlike the daily path, this path draws the chart but does not write the
                        // three per-level duration texts.
                        val chartData = singleReport.eeg.toEegData().attentionValuesForChart()

                        chart.setValue(chartData)
                        chart.setDuration(
                            (singleReport.eeg.endTimestamp - singleReport.eeg.startTimestamp) / 1000
                        )
                        chart.invalidate()
                        // At most three tags are shown, as in the daily path.
                        singleReport.reviewLabels?.forEachIndexed { index: Int, item: String ->
                            when (index) {
                                0 ->
                                    tv_tag1.apply {
                                        visibility =
                                            View.VISIBLE
                                        text = item
                                    }
                                1 ->
                                    tv_tag2.apply {
                                        visibility =
                                            View.VISIBLE
                                        text = item
                                    }
                                2 ->
                                    tv_tag3.apply {
                                        visibility =
                                            View.VISIBLE
                                        text = item
                                    }
                            }
                        }
                        // At most three reviews are shown, as in the daily path; a null list
                        // leaves them unchanged.
                        singleReport.reviews?.forEachIndexed { index: Int, item: String ->
                            when (index) {
                                0 ->
                                    tv_review_1.apply {
                                        text = item
                                        visibility =
                                            View.VISIBLE
                                    }
                                1 ->
                                    tv_review_2.apply {
                                        text = item
                                        visibility =
                                            View.VISIBLE
                                    }
                                2 ->
                                    tv_review_3.apply {
                                        text = item
                                        visibility =
                                            View.VISIBLE
                                    }
                            }
                        }

                        // The same one-decimal, default-locale formatting as the daily path.
                        tv_min_attention.text = "%.1f".format(singleReport.maxAttention)
                        tv_average_attention.text = "%.1f".format(singleReport.avgAttention)
                        tv_rank.text = singleReport.avgAttentionRank.roundToInt().toString() + "%"
                        tv_tip.text = singleReport.tips
                    }
                } catch (t: Throwable) {
                    if (!ErrorHandler.handleError(t)) {
                        showToast(getString(R.string.fetch_data_error))
                    }
                } finally {
                    hideLoading()
                }
            }
        }
    }

    private fun bindScrollListener() {
        // Only scrollY from the callback is used; each scroll event recomputes the bar's
        // appearance from the current offset.
        sv_train_report.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            applyNavBarAlpha(scrollY, nav_bar)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initView, because the synthetic view accessors look
        // up views in this content.
        setContentView(R.layout.activity_old_train_report_layout)
        // Read before initView, which decides from this value whether to load anything.
        this.reportId = intent.getIntExtra("reportId", -1)
        initView()
    }

    /**
     * Loading is started from initView in onCreate, so this override does nothing.
     */
    override fun initData() {
    }

}
