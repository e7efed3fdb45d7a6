/*
 * Shows the account logout page in a WebView under a navigation bar titled for that screen, with
 * the back button finishing the activity.
 */
package tech.velvivan.focusnow.login.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.ServerConfig
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

class AccountLogoutActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_logout)
        findViewById<FocusNavigationBar>(R.id.nav_bar).setCenterContent(getString(R.string.setting_title_account_logout))
        findViewById<FocusNavigationBar>(R.id.nav_bar).replaceLeftButton(R.drawable.focus_ic_back) {
          finish()
        }
        val webView: WebView = findViewById(R.id.web_view)
        // The path is appended directly to ServerConfig.staticUrl(), so that value must end with a
        // slash.
        webView.loadUrl(ServerConfig.staticUrl() + "account_logout/index.html")
        //启用js
        webView.settings.javaScriptEnabled = true
        // Without a WebChromeClient the WebView does not show JavaScript alert dialogs raised by
        // the page.
        webView.webChromeClient = WebChromeClient()
    }

    override fun onPostCreate() {
    }
}
