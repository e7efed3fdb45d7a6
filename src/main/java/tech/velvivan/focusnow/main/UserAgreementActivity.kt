/*
 * Shows a web page under a navigation bar. The "title" and "url" extras of the launching intent
 * set the bar text and the page to load. The back button closes the activity, and the WebView runs
 * JavaScript with a default chrome client.
 */
package tech.velvivan.focusnow.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

class UserAgreementActivity : BaseActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the activity_account_logout layout; this screen relies only on its nav_bar and
        // web_view ids.
        setContentView(R.layout.activity_account_logout)
        val navigationBar = findViewById<FocusNavigationBar>(R.id.nav_bar)
        val title = intent.getStringExtra("title")
        navigationBar.setCenterContent(title)
        // Looks the bar up again instead of reusing navigationBar; both refer to the same view.
        findViewById<FocusNavigationBar>(R.id.nav_bar).replaceLeftButton(R.drawable.focus_ic_back,
            View.OnClickListener With@{
                finish()
            }
        )
        val webView = findViewById<WebView>(R.id.web_view)
        webView.loadUrl(intent.getStringExtra("url"))
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = WebChromeClient()
    }
}
