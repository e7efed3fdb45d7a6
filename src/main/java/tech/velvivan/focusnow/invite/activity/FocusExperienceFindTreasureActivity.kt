/*
 * Shows a web page in a DWebView and answers its calls through TreasureJsApi, which is registered
 * before the page loads. Through the bridge the page can read the authorization header, open
 * sub-pages in FocusExpWebActivity, show toasts and ask for a poster. A poster is made only when
 * InviteShareViewModel reports the stage ready, and it is drawn on the view's thread. The activity
 * also requests the event stage at start and stops and destroys the web view when it is destroyed.
 */
package tech.velvivan.focusnow.invite.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.webkit.JavascriptInterface
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.android.ui.showToast
import app.common2.AppConfig
import app.domain.repository.ActiveEventRepository
import app.invite.InviteShareViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import wendu.dsbridge.DWebView

/**
 * The experience event's "find the treasure" page: a web page on the static host that reads the
 * user's token through the bridge and opens its sub-pages in FocusExpWebActivity. Once all seven
 * days are done (stage 10), its screenshot is the poster that the page saves to the gallery.
 */
class FocusExperienceFindTreasureActivity : BaseActivity() {

    private val webView: DWebView by lazy { findViewById<DWebView>(R.id.ds_webview) }

    private val shareViewModel: InviteShareViewModel by viewModel()

    private val activeEventRepository: ActiveEventRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_exper)
        // Registered before loadUrl so that the page finds the object when it first calls the
        // bridge.
        webView.addJavascriptObject(TreasureJsApi(this), null)
        webView.loadUrl(TREASURE_PAGE_URL)
        // The stage is requested and its result is dropped, and runCatching swallows any failure.
        lifecycleScope.launch { runCatching { activeEventRepository.getStage() } }
        findViewById<FocusNavigationBar>(R.id.nav_bar).setLeftButtonOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Loading is stopped before destroy() so that the page does not keep running while the
        // view is torn down.
        webView.stopLoading()
        webView.destroy()
    }

    inner class TreasureJsApi(private val context: Context) {

        @JavascriptInterface
        fun getUserToken(msg: Any): String = AppConfig.getAuthorizationHeader()

        @JavascriptInterface
        fun startLocalWeb(msg: Any) {
            // Only a String message is taken as the URL to open; any other value does nothing.
            if (msg is String) {
                context.startActivity(
                    Intent(context, FocusExpWebActivity::class.java)
                        .putExtras(bundleOf(FocusExpWebActivity.EXTRA_WEB_URL to msg))
                )
            }
        }

        @JavascriptInterface
        fun showNativeToast(msg: String) {
            context.applicationContext.showToast(msg)
        }

        @JavascriptInterface
        fun shareScreenShoot(msg: Any) {
            // Methods marked @JavascriptInterface are called off the main thread, so the check,
            // the drawing and the save are posted to the web view's UI thread.
            webView.post {
                if (!shareViewModel.isActiveStageReady()) {
                    context.showToast(getString(R.string.events_poster_not_ready))
                    return@post
                }
                // Each side is raised to at least 1 because createBitmap throws on a zero width or
                // height, as happens before layout; the bitmap holds what the view draws at its
                // current size.
                val poster = Bitmap.createBitmap(webView.width.coerceAtLeast(1), webView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                webView.draw(Canvas(poster))
                shareViewModel.saveBitmapToGallery(context, poster)
                context.showToast(getString(R.string.save_success))
            }
        }
    }

    companion object {
        /**
         * This is a getter and not a stored value, so the static base URL is read again on each
         * use.
         */
        val TREASURE_PAGE_URL get() = "${AppConfig.getStaticBaseUrl()}experience/index.html"
    }
}
