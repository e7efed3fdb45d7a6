package tech.velvivan.focusnow.homework.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.android.ui.showToast
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.media.player.ErrorHandler
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import q.a.b.i.deviceinfo.DeviceInfo
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.train.model.OldSingleReportResponse

/**
 * A homework report in the old format, opened from the homework history for records whose report
 * is not a NewSingleReportResponse. Extras: "reportId" (Int) and "isFromTrain" (Boolean).
 */
class HomeWorkOldReportActivity : BaseActivity() {

    private val repository: TrainPlanRepository by inject()

    private val reportId by lazy { intent.getIntExtra("reportId", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_work_old_report)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.btn_back) { finish() }
            setCenterContentWithColor(getString(R.string.homework_record), Color.parseColor("#FF172B88"))
        }
        loadReport()
    }

    private fun loadReport() {
        lifecycleScope.launch {
            showLoading()
            try {
                val report = repository.getSingleReport(reportId, DeviceInfo.appVersion, AppConfig.authorizationHeader)
                if (report is OldSingleReportResponse) {
                    bindReport(report)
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

    private fun bindReport(report: OldSingleReportResponse) {
        findViewById<TextView>(R.id.tv_subject).text = report.entityName ?: ""
        // duration is in seconds; whole minutes are shown, rounded to the nearest.
        findViewById<TextView>(R.id.tv_duration).text =
            getString(R.string.homework_report_duration, Math.round(report.duration / 60f))
        findViewById<TextView>(R.id.tv_avg_attention).text = String.format("%.1f", report.avgAttention)
        findViewById<TextView>(R.id.tv_max_attention).text = String.format("%.1f", report.maxAttention)
        findViewById<TextView>(R.id.tv_result).text = report.result
        findViewById<TextView>(R.id.tv_reviews).text =
            (report.reviewLabels.orEmpty() + report.reviews.orEmpty()).joinToString("\n")
        findViewById<TextView>(R.id.tv_tips).text = report.tips ?: ""
    }
}
