/*
 * Shows shopping history as tabbed pages, one per goods category fetched from MallRepository.
 * onCreate sets the layout, starts the asynchronous load and then sets the navigation bar's title
 * and back button. The tabs and pager are filled only once the category list arrives. If the load
 * fails, the error is logged and the pager has no adapter.
 */
package tech.velvivan.focusnow.mall.activity

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import timber.log.Timber
import focus.app.pager.FragmentTabAdapter
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.domain.repository.MallRepository
import app.mall.fragment.ShoppingHistoryFragment

class FocusShoppingHistoryActivity : BaseActivity() {

    private val mallRepository by inject<MallRepository>()

    override fun initData() {

    }

    private fun initViewPager() {
        lifecycleScope.launch {
            try {
                val goodsCategories = mallRepository.getGoodsCategoryList()
                val tableLayout = findViewById<TabLayout>(R.id.tab_layout)
                val shoppingHisViewPager = findViewById<ViewPager>(R.id.vp_shopping_history)
                // Links tabs to the pager before its adapter exists; TabLayout then takes its tab
                // titles from the adapter assigned below.
                tableLayout.setupWithViewPager(shoppingHisViewPager)

                // One history page per goods category, titled with the category name
                findViewById<ViewPager>(R.id.vp_shopping_history).adapter =
                    FragmentTabAdapter(supportFragmentManager, goodsCategories.map { it.name }) {
                        // it is the page position, so page i shows category i and also gets i as
                        // its index.
                        val categoryId = goodsCategories[it].id
                        ShoppingHistoryFragment.newInstance(categoryId, it)
                    }
                // Keeps up to three pages on each side alive, so switching tabs does not recreate
                // those fragments.
                findViewById<ViewPager>(R.id.vp_shopping_history).offscreenPageLimit = 3
            } catch (ex: Throwable) {
                Timber.e(ex)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_mall_shopping_his)
        // Must follow setContentView because it looks up views; the launch returns at once, so the
        // nav bar is set up before the data arrives.
        initViewPager()
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContentWithColor(resources.getString(R.string.mall_shopping_history), Color.parseColor("#333333"))
            replaceLeftButton(R.drawable.focus_ic_back) {
                onBackPressed()
            }
        }
    }
}
