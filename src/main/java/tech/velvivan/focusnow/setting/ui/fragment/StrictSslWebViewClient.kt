package tech.velvivan.focusnow.setting.ui.fragment

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

class StrictSslWebViewClient : WebViewClient() {
    // Refuses to load pages whose certificate fails validation.
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling aborts the load; with a null handler nothing proceeds either way.
        handler?.cancel()
    }
}
