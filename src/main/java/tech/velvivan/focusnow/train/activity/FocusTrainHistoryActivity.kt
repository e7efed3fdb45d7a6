/*
 * Shows a training-history screen with a header summarising total study time, a percentile, study
 * days, finished homework and finished courses. Beneath it sits a two-page pager holding a daily
 * record fragment and a "more" fragment. onCreate attaches the fragments to the pager, wires the
 * selector and launches one fetch from the training API. The first usable result fills the header
 * and builds the indicator tabs, whose scroll events are forwarded to the daily record fragment.
 * currentIndex acts as the "not yet applied" flag that guards this.
 */
package tech.velvivan.focusnow.train.activity

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import app.android.ui.showToast
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.base.BaseFragment
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.HorizontalIndicatorView
import tech.velvivan.focusnow.component.TrainRecordSelectorView
import app.common2.AppConfig
import app.network.api.TrainingApi as TrainPlanService
import focus.app.dialog.ScrollListener
import app.media.player.ErrorHandler
import app.focus.trainrecord.FocusTrainRecordFragment
import app.focus.trainrecord.TrainHistoryMoreFragment
import tech.velvivan.focusnow.train.model.SummaryPlanRecord
import ui.tabs.FragmentTabAdapter
import tech.velvivan.focusnow.utility.SpanUtils

class FocusTrainHistoryActivity : BaseActivity() {
    /**
     * Negative means no summary has been applied yet. After the first applied record it holds the
     * last plan index, e.g. 3 records give 2, or -1 when planRecords is null or empty.
     */
    private var currentIndex: Int = -1
    /**
     * Placed between numbers and unit words, so they are spaced apart only when AppConfig does not
     * report Chinese.
     */
    private val strSeparate: String
        get() = if (AppConfig.isChineseLanguage()) "" else " "

    /**
     * Assigned only in updateReport just before updateView runs, so updateView must never be
     * called earlier or it throws.
     */
    private lateinit var summaryPlanRecord: SummaryPlanRecord

    /**
     * Resolved from Koin on first use; the lock is skipped because it is read from a
     * lifecycleScope coroutine on the main dispatcher.
     */
    private val trainPlanService: TrainPlanService by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get()
    }

    /**
     * Order is relied on: page 0 is the record fragment, which the indicator listener reaches via
     * first(), and page 1 is the "more" fragment.
     */
    private val fragments by lazy {
        arrayOf<BaseFragment>(
            FocusTrainRecordFragment(),
            TrainHistoryMoreFragment()
        )
    }

    private fun initNavBar() {
        findViewById<FocusNavigationBar>(R.id.nav_bar).replaceLeftButton(
            R.drawable.focus_ic_nav_bar_back_black) { onBackPressed() }
        findViewById<FocusNavigationBar>(R.id.nav_bar).setCenterContent(getString(R.string.train_record))
        // Daily jumps to page 0 and shows the indicator, More jumps to page 1 and hides it, and
        // any other state is ignored. Jumps skip animation because swiping is disabled.
        findViewById<TrainRecordSelectorView>(R.id.selector_record).setTabSelectedListener { dataType, position ->
            if (dataType == TrainRecordSelectorView.State.Daily) {
                findViewById<ViewPager2>(R.id.train_history_pager).setCurrentItem(
                    0,
                    false
                )
                findViewById<HorizontalIndicatorView>(R.id.indicator_training).visibility =
                    View.VISIBLE

            } else if (dataType == TrainRecordSelectorView.State.More) {
                findViewById<ViewPager2>(R.id.train_history_pager).setCurrentItem(
                    1,
                    false
                )
                findViewById<HorizontalIndicatorView>(R.id.indicator_training).visibility =
                     View.GONE
            }
        }
    }

    private suspend fun updateReport() {
        try {
            // A null response returns silently and leaves the header unfilled.
            val record = trainPlanService.getSummaryPlanRecord(AppConfig.authorizationHeader) ?: return
            if (currentIndex < 0) {
                summaryPlanRecord = record
                updateView()
                // Example: 4 plan records give currentIndex 3.
                currentIndex = record.planRecords?.size?.minus(1) ?: -1
                // Tab labels are the plan types in ascending planId order.
                val trainTypes = record.planRecords?.sortedBy { it.planId }?.map { it.type }
                if (!trainTypes.isNullOrEmpty()) {
                    // Ids are just positions as strings, e.g. 3 types give "0", "1", "2".
                    val ids = trainTypes.mapIndexed { index, _ -> "$index" }
                    findViewById<HorizontalIndicatorView>(R.id.indicator_training).setTabs(
                        trainTypes,
                        ids,
                        R.drawable.bg_indicator_tab_circle_selector
                    )
                    // Starting at the end matches currentIndex pointing at the last record.
                    findViewById<HorizontalIndicatorView>(R.id.indicator_training).scrollToEnd()
                    findViewById<HorizontalIndicatorView>(R.id.indicator_training).setTabSelectedListener(
                        object : ScrollListener {
                            // The last visible tab position is passed straight to the record
                            // fragment so its report list follows the indicator.
                            override fun onScrolled(lastVisibleItem: Int, offset: Int) {
                                (fragments.first() as FocusTrainRecordFragment).refreshReportList(
                                    lastVisibleItem
                                )
                            }

                        })
                }
            }
        } catch (error: Throwable) {
            // A toast appears only when ErrorHandler reports that it did not handle the error
            // itself.
            if (!ErrorHandler.handleError(error)) {
                showToast(
                    getString(R.string.fetch_data_error)
                )
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateView() {
        summaryPlanRecord.run {
            // Whole hours, then the remaining minutes, with seconds dropped. For example, 5430
            // gives 1 hour and (5430 - 3600) / 60 = 30 minutes.
            val hours = totalStudyDuration / 3600
            val minutes = (totalStudyDuration - hours * 3600) / 60
            // The font is loaded from assets on every call and shared by all the numeric views
            // below.
            val typeface = Typeface.createFromAsset(FocusApp.appContext.assets,  "fonts/Teko.ttf",)
            // The hours use size 50 and the minutes size 20, both in the training colour and
            // custom font, while the unit words and separators stay at 12.
            findViewById<AppCompatTextView>(R.id.tv_learn_duration)
                .text = SpanUtils()
                .append(hours.toString())
                .setFontSize(50, true)
                .setTypeface(typeface)
                .setForegroundColor(ContextCompat.getColor(this@FocusTrainHistoryActivity, R.color.colorTraining))
                .append(strSeparate)
                .setFontSize(12, true)
                .append(getString(R.string.report_hours))
                .setFontSize(12, true)
                .append(strSeparate)
                .setFontSize(12, true)
                .append(minutes.toString())
                .setFontSize(20, true)
                .setTypeface(typeface)
                .setForegroundColor(ContextCompat.getColor(this@FocusTrainHistoryActivity, R.color.colorTraining))
                .append(strSeparate)
                .setFontSize(12, true)
                .append(getString(R.string.minutes))
                .setFontSize(12, true)
                .create()

            // The percentage is formatted to one decimal with the default locale, e.g. 87.26
            // becomes "87.3%", and sits between two size-12 labels.
            findViewById<TextView>(R.id.tv_learn_duration_ratio)
                .text = SpanUtils()
                .append(getString(R.string.beyound))
                .setFontSize(12, true)
                // 增加空格
                .append(strSeparate)
                .append("${String.format("%.1f", studyDurationPercent)}%")
                .setFontSize(20, true)
                .setTypeface(typeface)
                .setForegroundColor(ContextCompat.getColor(this@FocusTrainHistoryActivity, R.color.colorTraining))
                .append(strSeparate)
                .append(getString(R.string.user))
                .setFontSize(12, true)
                .create()
            // The counts are shown as plain integers in the same custom typeface.
            findViewById<TextView>(R.id.tv_day_count).text = summaryPlanRecord.totalStudyDays.toString()
            findViewById<TextView>(R.id.tv_day_count).typeface = typeface
            findViewById<AppCompatTextView>(R.id.tv_homework_count).text = summaryPlanRecord.completedHomework.toString()
            findViewById<AppCompatTextView>(R.id.tv_homework_count).typeface = typeface
            findViewById<TextView>(R.id.tv_course_count).text = summaryPlanRecord.completedCourse.toString()
            findViewById<TextView>(R.id.tv_course_count).typeface = typeface
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_trian_history_layout)
        // Pages change only through the selector listener, never by swiping.
        findViewById<ViewPager2>(R.id.train_history_pager).isUserInputEnabled = false
        findViewById<ViewPager2>(R.id.train_history_pager).adapter = FragmentTabAdapter(this, fragments)
        initNavBar()
        // The fetch is cancelled with the activity lifecycle and runs once per onCreate.
        lifecycleScope.launch {
            updateReport()
        }
    }


}
