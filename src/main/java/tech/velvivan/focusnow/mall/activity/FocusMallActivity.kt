package tech.velvivan.focusnow.mall.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.domain.repository.MallRepository
import app.domain.repository.UserRepository
import app.mall.fragment.FocusMallHonorFragment
import app.mall.fragment.MoreChargeFragment
import app.mall.viewmodel.MallViewModel
import com.google.android.material.tabs.TabLayout
import focus.app.pager.FragmentTabAdapter
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import timber.log.Timber

/**
 * The coin mall: the coin balance, the current match's goods (FocusMallHonorFragment) and the
 * other goods (MoreChargeFragment) in two tabs, and an entry to the shopping history.
 */
class FocusMallActivity : BaseActivity() {

    private val mallViewModel by viewModel<MallViewModel>()
    private val mallRepository by inject<MallRepository>()
    private val userRepository by inject<UserRepository>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_mall)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContent(getString(R.string.mall_title))
            setLeftButtonOnClickListener { finish() }
            setRightButtonTextAndListener(getString(R.string.mall_shopping_history)) {
                startActivity(Intent(this@FocusMallActivity, FocusShoppingHistoryActivity::class.java))
            }
        }
        // The balance the Mine tab last stored in the mall repository.
        findViewById<TextView>(R.id.tv_mall_coins).text = mallViewModel.coins.toString()

        val pager = findViewById<ViewPager>(R.id.vp_mall)
        val titles = listOf(getString(R.string.mall_tab_match), getString(R.string.mall_tab_more))
        pager.adapter = FragmentTabAdapter(supportFragmentManager, titles) {
            if (it == 0) FocusMallHonorFragment.newInstance(0) else MoreChargeFragment.newInstance()
        }
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)
    }

    /**
     * The balance as the server holds it now, also when the mall is opened from elsewhere than the
     * Mine tab and after an exchange; the goods pages read it from the repository.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            runCatching { userRepository.getUserInfo()!!.corns }
                .onSuccess {
                    mallRepository.currentIndex = it
                    findViewById<TextView>(R.id.tv_mall_coins).text = it.toString()
                }
                .onFailure { Timber.e(it) }
        }
    }
}
