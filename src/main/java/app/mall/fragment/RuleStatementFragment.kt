/*
 * Shows a web page whose URL newInstance stores in the arguments under LINK_ARG. When the view is
 * created, the page loads in the layout's WebView with JavaScript enabled. A plain WebViewClient
 * keeps link navigation inside that WebView instead of handing it to an external browser.
 */
package app.mall.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import app.base.BaseFragment
import tech.velvivan.focusnow.R

class RuleStatementFragment : BaseFragment() {

    override fun onFirstLaunch() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mall_rule_statement
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<WebView>(R.id.setting_service_statement_webview)) {
            // The URL comes only from the arguments bundle set by newInstance.
            loadUrl(arguments?.getString(LINK_ARG))
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
    }

    companion object {

        fun newInstance(ruleLink: String): RuleStatementFragment {
            return RuleStatementFragment().apply {
                arguments = bundleOf(LINK_ARG to ruleLink)
            }
        }

        const val LINK_ARG = "LINK"
    }
}
