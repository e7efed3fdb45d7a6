package tech.velvivan.focusnow.setting.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.mall.activity.FocusMallActivity

/**
 * The user's focus coins: the balance passed in the COINS extra and an entry to the mall.
 */
class MyCoinsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coins)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContent(getString(R.string.my_coins_title))
            setLeftButtonOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.tv_total_coins).text = intent.getIntExtra("COINS", 0).toString()
        findViewById<TextView>(R.id.tv_to_mall).setOnClickListener {
            startActivity(Intent(this, FocusMallActivity::class.java))
        }
    }
}
