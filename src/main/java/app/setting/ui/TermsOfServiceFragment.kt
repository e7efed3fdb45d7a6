/*
 * Shows the terms of service in a WebView, loading a Chinese or an English page according to
 * AppConfig.isChineseLanguage().
 */
package app.setting.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import app.base.BaseFragment
import app.common2.AppConfig
import tech.velvivan.focusnow.R

/**
 * <用户协议界面>
 */
class TermsOfServiceFragment : BaseFragment() {
    /**
     * The layout must contain the setting_service_statement_webview WebView that onViewCreated
     * looks up.
     */
    override fun getLayoutId(): Int = R.layout.fragment_setting_terms

    override fun onFirstLaunch() {
        // do nothing here
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().run {
            findViewById<WebView>(R.id.setting_service_statement_webview).apply {
                loadUrl(
                    if (AppConfig.isChineseLanguage()) "https://static.app-vendor.example/dist/terms_of_service_zh.html"
                    else "https://static.app-vendor.example/en/protocol_en.html"
                )
                settings.javaScriptEnabled = true
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to an external browser.
                webViewClient = WebViewClient()
            }
        }

    }
}
