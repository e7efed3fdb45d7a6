package tech.velvivan.focusnow.train.activity

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.android.ui.showToast
import app.common2.AppConfig
import app.media.player.ErrorHandler
import app.network.api.TrainingApi
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

/** The summary report of a finished train plan ("reportId"). */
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
        if (reportId <= 0) return
        showLoading()
        lifecycleScope.launch {
            try {
                trainingApi.getSummaryReport(reportId, AppConfig.getAuthorizationHeader())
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
