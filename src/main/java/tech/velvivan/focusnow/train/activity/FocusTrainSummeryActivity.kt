/*
 * Fetches a plan's summary report once in onCreate. It fills the day, duration and attention texts
 * and binds the ability pie chart from that one response. The loading indicator wraps the request
 * and is hidden in finally.
 */
package tech.velvivan.focusnow.train.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.android.ui.showToast
import app.common2.AppConfig
import app.media.player.ErrorHandler
import app.network.api.TrainingApi
import app.util.AbilityPieChart
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

/** The summary report of a finished train plan ("reportId"): its days, time, attention and the abilities it trained. */
class FocusTrainSummeryActivity : BaseActivity() {

    private val trainingApi: TrainingApi by inject()

    private val reportId by lazy { intent.getIntExtra("reportId", -1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports_train_summary)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContentWithColor(getString(R.string.reports_title_summary), Color.BLACK)
            replaceLeftButton(R.drawable.focus_ic_back) { finish() }
        }
        // Without a positive id no request is made, and the views keep their layout defaults.
        if (reportId <= 0) return
        showLoading()
        lifecycleScope.launch {
            try {
                // A null report ends the coroutine early; finally still hides the loading
                // indicator.
                val report = trainingApi.getSummaryReport(reportId, AppConfig.getAuthorizationHeader()) ?: return@launch
                findViewById<TextView>(R.id.tv_summary_days).text = getString(R.string.reports_summary_days, report.totalDays)
                findViewById<TextView>(R.id.tv_summary_duration).text =
                    getString(R.string.reports_summary_duration, Math.round(report.totalDuration / 60f))
                findViewById<TextView>(R.id.tv_summary_attention).text =
                    getString(R.string.reports_summary_attention, report.avgAttention)
                AbilityPieChart(findViewById(R.id.pie_ability)).bindAbility(report.comprehensiveAbility)
            } catch (t: Throwable) {
                // The generic fetch-error toast appears unless handleError returns true.
                if (!ErrorHandler.handleError(t)) {
                    showToast(getString(R.string.fetch_data_error))
                }
            } finally {
                hideLoading()
            }
        }
    }
}
