/*
 * Hosts a DSBridge web view whose URL comes from the launching intent's EXTRA_WEB_URL extra, and
 * exposes ExpJsApi to that page's JavaScript. The page calls back into ExpJsApi to read the auth
 * token, open another instance of this activity on a new URL, show toasts, or jump to native
 * screens by a numeric code. Code 3 fetches a course over CourseApi and stores it in the shared
 * TrainPlanRepository. It then starts a training screen, which reads the course from there.
 * onDestroy tears the web view down in a fixed sequence after super.onDestroy.
 */
package tech.velvivan.focusnow.invite.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.common2.AppConfig
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.core.push.FocusTrainCourseStageActivity
import app.network.api.CourseApi as CourseService
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.planet.activity.PlanetEnergyActivity
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.model.toTrainItem
import app.android.ui.showToast
import app.log.LogUtil
import wendu.dsbridge.DWebView

class FocusExpWebActivity : BaseActivity() {

    /**
     * Injected lazily by Koin; only the code-3 path writes to it, filling the fields a training
     * screen reads after launch.
     */
    private val trainRepository: TrainPlanRepository by inject()

    private val courseService: CourseService by inject()

    fun setupLayout() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_exper)
        // If the extra is absent, getStringExtra yields null, and that null goes straight to
        // loadUrl.
        findViewById<DWebView>(R.id.ds_webview)
            .loadUrl(intent.getStringExtra(EXTRA_WEB_URL))
        findViewById<DWebView>(R.id.ds_webview)
            .addJavascriptObject(ExpJsApi(this@FocusExpWebActivity), null)
        findViewById<FocusNavigationBar>(R.id.nav_bar)
            .setLeftButtonOnClickListener {
                // Closes only this page; earlier instances opened through startLocalWeb stay on
                // the back stack.
                this@FocusExpWebActivity.finish()
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (findViewById<DWebView>(R.id.ds_webview) != null) {
            // Blanks the content and history, stops loading, drops child views and both clients,
            // and only then destroys the view.
            findViewById<DWebView>(R.id.ds_webview)
                .loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            findViewById<DWebView>(R.id.ds_webview)
                .clearHistory()
            findViewById<DWebView>(R.id.ds_webview)
                .stopLoading()
            findViewById<DWebView>(R.id.ds_webview)
                .removeAllViews()
            findViewById<DWebView>(R.id.ds_webview)
                .webViewClient = null
            findViewById<DWebView>(R.id.ds_webview)
                .webChromeClient = null
            unregisterForContextMenu(findViewById<DWebView>(R.id.ds_webview))
            findViewById<DWebView>(R.id.ds_webview)
                .destroy()
        }
    }

    companion object {
        const val EXTRA_WEB_URL = "WEB_URL"
    }

    /**
     * Inner so its methods can reach the activity's intent, lifecycleScope and injected services;
     * onCreate passes this activity as context.
     */
    inner class ExpJsApi(private val context: Context?) {

        @JavascriptInterface
        fun getUserToken(msg: Any): String {
            // Only a page from the app's own static host gets the token; any other gets none.
            val fromStaticHost = intent.getStringExtra(EXTRA_WEB_URL).orEmpty().startsWith(AppConfig.getStaticBaseUrl())
            val token = if (fromStaticHost) AppConfig.getAuthorizationHeader() else ""
            return token
        }

        @JavascriptInterface
        fun startLocalWeb(msg: Any) {
            // Only a String argument opens a page, and any other type is ignored. The new instance
            // gets the string as its EXTRA_WEB_URL, so its token access is decided by that
            // string's prefix.
            when (msg) {
                is String -> {
                    context?.startActivity(
                        Intent(
                            context,
                            FocusExpWebActivity::class.java
                        )
                            .putExtras(bundleOf(EXTRA_WEB_URL to msg))
                    )
                }
                else -> {

                }
            }
        }

        @JavascriptInterface
        fun startNativeActivity(code: Any) {
            // code is Any and is compared by equality with Int literals. A 1 that arrives as a
            // Long or Double is not equal to the Int 1, so it falls to else.
            when (code) {
                1 -> {
                }

                2 -> {
                    // Opens MainActivity with ItemIndex set to 1, whereas code 5 and startTraining
                    // open it without extras.
                    context?.startActivity(
                        Intent(
                            context,
                            MainActivity::class.java
                        )
                            .putExtras(bundleOf("ItemIndex" to 1))
                    )
                }

                3 -> {
                    // Runs in lifecycleScope, so leaving this activity cancels the fetch.
                    this@FocusExpWebActivity.lifecycleScope.launch {
                        try {
                            // Only this single fixed request is searched; a course missing from
                            // its result is never found.
                            val courseList =
                                courseService.getCourseList(
                                    AppConfig.getAuthorizationHeader(),
                                    1,
                                    500,
                                    2
                                )
                            val sliceCourse =
                                courseList.list.firstOrNull { it.name == "火箭升空" } ?: return@launch
                            val courseDetail =
                                courseService.getCourseDetail(
                                    AppConfig.getAuthorizationHeader(),
                                    sliceCourse.id
                                )
                            // The converted item is forced to type 2 before it is stored.
                            val courseItem = courseDetail.toTrainItem().copy(type = 2)
                            // The repository is filled before startActivity, so the started screen
                            // finds the item already set.
                            trainRepository.trainingStarted = true
                            trainRepository.currentTrainItem = courseItem
                            // A totalStage above 1 opens the stage screen, and 1 or less,
                            // including 0, opens the single course screen.
                            if (courseItem.totalStage > 1) {
                                startActivity(
                                    Intent(
                                        this@FocusExpWebActivity,
                                        FocusTrainCourseStageActivity::class.java
                                    )
                                )
                            } else {
                                startActivity(
                                    Intent(
                                        this@FocusExpWebActivity,
                                        FocusTrainCourseActivity::class.java
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // Rethrows cancellation so it is not reported as a fetch error. Any
                            // other failure in the fetch, conversion or launch is logged and shown
                            // as a toast.
                            if (e is CancellationException) throw e
                            LogUtil.log("get course list ex:$e")
                            this@FocusExpWebActivity.showToast(getString(R.string.fetch_course_data_error))
                        }
                    }
                }

                4 -> {
                    context?.startActivity(
                        Intent(
                            context,
                            PlanetEnergyActivity::class.java
                        )
                    )
                }

                5 -> {
                    context?.startActivity(
                        Intent(
                            context,
                            MainActivity::class.java
                        )
                    )
                }

                else -> {

                }
            }
        }

        @JavascriptInterface
        fun shareScreenShoot(msg: Any) {
            // Intentionally does nothing.
        }

        @JavascriptInterface
        fun showNativeToast(msg: String) {
            // Uses the application context and returns silently when context is null.
            val ctx = context?.applicationContext ?: return
            ctx.showToast(msg)
        }

        @JavascriptInterface
        fun startTraining(msg: Any) {
            // Starts MainActivity without extras, as code 5 does, and msg is not read.
            context?.startActivity(
                Intent(
                    context,
                    MainActivity::class.java
                )
            )
        }
    }
}
