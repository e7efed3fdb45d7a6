/*
 * Shows the terms-of-service screen. It inflates a layout whose nav bar is titled with the service
 * statement string and whose back button finishes the activity, then places a
 * TermsOfServiceFragment into fragment_container.
 */
package tech.velvivan.focusnow.setting.ui.activity

import android.os.Bundle
import app.setting.ui.TermsOfServiceFragment
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

class RegisterProtocolActivity : BaseActivity() {
    override fun onPostCreate() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_register_protocol)
        val rightString = getString(R.string.setting_title_service_statement)
        findViewById<FocusNavigationBar>(R.id.nav_bar_protocol).setCenterContent(rightString)
        val nav = findViewById<FocusNavigationBar>(R.id.nav_bar_protocol)
        nav.setLeftButtonOnClickListener {
            finish()
        }
        val right = getString(R.string.setting_title_service_statement)
        nav.setCenterContent(right)
        // replace removes whatever the container already holds, so only this fragment is shown
        // there.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, TermsOfServiceFragment())
            .commit()


    }
}
