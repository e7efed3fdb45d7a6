/*
 * WebView that adds a horizontal ProgressBar as a child view and drives it from page load
 * progress. ProgressChromeClient hides the bar at 100 and otherwise shows it and sets its value.
 * ProgressWebViewClient keeps main-frame http and https navigations inside this view and logs page
 * lifecycle events. Both clients are installed in init, after the bar is added.
 */
package tech.velvivan.focusnow.homework.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class ProgressWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {

    /**
     * Property initialisers run before init, so the bar exists when init sizes and adds it.
     */
    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        // Full width and 3 pixels tall, since LayoutParams sizes are in pixels.
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3)
        progressBar.layoutParams = layoutParams

        addView(progressBar)
        // 设置WebChromeClient，实现加载进度的回调
        webChromeClient = ProgressChromeClient(context, progressBar)
        // 设置WebViewClient，增强WebView的功能
        webViewClient = ProgressWebViewClient()
    }


    /**
     * The progressBar parameter shadows the outer one, and init passes the same instance.
     */
    inner class ProgressChromeClient(val context: Context, val progressBar: ProgressBar) : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            Log.i("jdoe", "progress:$newProgress")
            when {
                // For example, 40 makes a hidden bar visible and sets it to 40, and 100 hides it
                // until a later load reports less.
                newProgress == 100 -> progressBar.visibility = View.GONE
                else -> {
                    if (progressBar.visibility == View.GONE) progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                }
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    inner class ProgressWebViewClient : WebViewClient() {

        /**
         * Main-frame web links load inside this view. Returning true stops the default handling,
         * because loadUrl has already started the load. Other navigations keep the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val scheme = request.url.scheme?.lowercase()
            // Lowercasing also matches "HTTPS". A null scheme, a non-web scheme or a subframe
            // request returns false and keeps default handling.
            if (!request.isForMainFrame || (scheme != "http" && scheme != "https")) return false
            val url = request.url.toString()
            view.loadUrl(url)
            return true
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
            Log.i("jdoe", "onLoadResource")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.i("jdoe", "onPageFinished")
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.i("jdoe", "onPageStarted")
        }

        /**
         * Errors are only logged, so the progress bar is left in whatever state the last progress
         * callback set.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            Log.i("jdoe", "onReceivedError")
        }
    }
}
