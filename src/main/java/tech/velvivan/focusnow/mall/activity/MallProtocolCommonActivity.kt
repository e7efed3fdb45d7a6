/*
 * Shows a mall page inside RuleStatementFragment. The caller puts a link type in the intent extra
 * MALL_LINK_KEY, and getMallLink maps it to a URL under the static server base. A missing or
 * unrecognised type gives an empty URL.
 */
package tech.velvivan.focusnow.mall.activity

import android.os.Bundle
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.mall.fragment.RuleStatementFragment

class MallProtocolCommonActivity : BaseActivity() {
    companion object {
        /**
         * Serves both as the intent extra name and as the only link type value that getMallLink
         * recognises.
         */
        const val MALL_LINK_KEY = "MALL_LINK_KEY"
    }

    // Maps a link type to the page URL shown in the fragment
    private fun getMallLink(linkType: String): String {
        return when (linkType) {
            MALL_LINK_KEY -> app.ServerConfig.staticUrl() + "description/mall/index.html"
            else -> ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mall_protocal_common_activity)
        findViewById<FocusNavigationBar>(R.id.nav_bar_protocol).setLeftButtonOnClickListener { onBackPressed() }
        // A missing extra becomes "", which getMallLink maps to an empty URL.
        val mallLink = intent.getStringExtra(MALL_LINK_KEY) ?: ""
        findViewById<FocusNavigationBar>(R.id.nav_bar_protocol).setCenterContent(getString(R.string.mall_home_tips11))
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, RuleStatementFragment.newInstance(getMallLink(mallLink)))
                .commit()
    }

    override fun initData() {

    }
}
