package tech.velvivan.focusnow.invite.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import androidx.core.os.bundleOf
import app.android.ui.showToast
import app.common2.AppConfig
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import wendu.dsbridge.DWebView

/**
 * The experience event's "find the treasure" page: a web page on the static host that reads the
 * user's token through the bridge and opens its sub-pages in FocusExpWebActivity.
 */
class FocusExperienceFindTreasureActivity : BaseActivity() {

    private val webView: DWebView by lazy { findViewById<DWebView>(R.id.ds_webview) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_exper)
        webView.addJavascriptObject(TreasureJsApi(this), null)
        webView.loadUrl(TREASURE_PAGE_URL)
        findViewById<FocusNavigationBar>(R.id.nav_bar).setLeftButtonOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.stopLoading()
        webView.destroy()
    }

    class TreasureJsApi(private val context: Context) {

        @JavascriptInterface
        fun getUserToken(msg: Any): String = AppConfig.getAuthorizationHeader()

        @JavascriptInterface
        fun startLocalWeb(msg: Any) {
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
    }

    companion object {
        const val TREASURE_PAGE_URL = "${AppConfig.STATIC_BASE_URL}experience/index.html"
    }
}
