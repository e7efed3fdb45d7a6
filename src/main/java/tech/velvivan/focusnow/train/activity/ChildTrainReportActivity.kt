/*
 * Loads one training report by id on the lifecycle coroutine scope. An old-format report is handed
 * to OldTrainReportActivity and this screen closes; a new-format report is mapped into the
 * fragment container. The loading indicator is shown before the request and hidden in finally,
 * whatever the outcome.
 */
package tech.velvivan.focusnow.train.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.android.ui.showToast
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.focus.trainrecord.DailyReportFragment
import app.media.player.ErrorHandler
import kotlinx.android.synthetic.main.activity_child_train_report.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import q.a.b.i.deviceinfo.DeviceInfo
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import data.mapper.toReportItem
import tech.velvivan.focusnow.train.model.NewSingleReportResponse
import tech.velvivan.focusnow.train.model.OldSingleReportResponse

/**
 * The report of one training item, opened with "reportId" (and "isFromTrain", false when opened
 * from the record list). Reports in the old format are shown by OldTrainReportActivity; a new one
 * here, in a DailyReportFragment.
 */
class ChildTrainReportActivity : BaseActivity() {

    private val repository: TrainPlanRepository by inject()

    /**
     * This is -1 when the extra is absent; loadReport needs a positive id, so it treats -1 as no
     * report.
     */
    private val reportId by lazy { intent.getIntExtra("reportId", -1) }
    /**
     * Defaults to true, and is only read to pass on to OldTrainReportActivity.
     */
    private val isFromTrain by lazy { intent.getBooleanExtra("isFromTrain", true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child_train_report)
        nav_bar.setCenterContentWithColor(getString(R.string.reports_title_train_report), Color.BLACK)
        nav_bar.replaceLeftButton(R.drawable.focus_ic_back) { finish() }
        loadReport()
    }

    private fun loadReport() {
        // A missing id leaves the screen empty.
        if (reportId <= 0) return
        showLoading()
        // The launch is tied to the activity's lifecycle, so leaving the screen cancels the
        // pending request.
        lifecycleScope.launch {
            try {
                val report = repository.getSingleReport(
                    reportId,
                    DeviceInfo.getAppVersion(),
                    AppConfig.getAuthorizationHeader()
                )
                // A result of any other type matches neither branch, so the screen stays blank
                // with no error shown.
                if (report is OldSingleReportResponse) {
                    startActivity(Intent(this@ChildTrainReportActivity, OldTrainReportActivity::class.java).apply {
                        putExtras(bundleOf("reportId" to reportId, "isFromTrain" to isFromTrain))
                    })
                    // Finishing here keeps this empty screen off the back stack, so backing out of
                    // the old report skips it.
                    finish()
                } else if (report is NewSingleReportResponse) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_child_report, DailyReportFragment.newInstance(report.toReportItem()))
                        .commit()
                }
            } catch (t: Throwable) {
                // The toast appears only when handleError returns false for the failure.
                if (!ErrorHandler.handleError(t)) {
                    showToast(getString(R.string.fetch_data_error))
                }
            } finally {
                hideLoading()
            }
        }
    }
}
