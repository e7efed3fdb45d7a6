/*
 * Reads the report id from the intent and fetches that day's report with the app version and
 * authorization header. It hands the report's item list to a pager adapter. The loading view shows
 * before the request and is hidden in finally, on success and on failure alike. A failure goes to
 * ErrorHandler first, and the toast appears only when that returns false.
 */
package tech.velvivan.focusnow.train.process

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.android.ui.showToast
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.media.player.ErrorHandler
import app.report.pager.DailyReportPagerAdapter
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import q.a.b.i.deviceinfo.DeviceInfo
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

/** The report of one training day ("reportId"): one page per item trained that day. */
class FocusDayReportActivity : BaseActivity() {

    private val repository: TrainPlanRepository by inject()

    /**
     * Lazy, so the intent is read on first use in onCreate; a missing extra gives -1.
     */
    private val reportId by lazy { intent.getIntExtra("reportId", -1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports_day_report)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContentWithColor(getString(R.string.reports_title_day_report), Color.BLACK)
            replaceLeftButton(R.drawable.focus_ic_back) { finish() }
        }
        // With a missing or non-positive id, no request is made and only the navigation bar works.
        if (reportId <= 0) return
        showLoading()
        lifecycleScope.launch {
            try {
                val report = repository.getDailyReport(reportId, DeviceInfo.getAppVersion(), AppConfig.getAuthorizationHeader())
                findViewById<ViewPager>(R.id.vp_day_report).adapter =
                    DailyReportPagerAdapter(supportFragmentManager, report.reports)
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
