/*
 * Shows the raiders screen with a nav bar that starts transparent and becomes opaque as the
 * content scrolls. setupNavBar gives the bar a white background at alpha 0 and hooks the scroll
 * view. The scroll listener passes each new scrollY, with a 24dp offset in pixels, to
 * onScrollChanged. onScrollChanged maps the scroll distance to the background opacity and to a
 * gray tint for the title and back button.
 */
package tech.velvivan.focusnow.planet.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.core.widget.NestedScrollView
import com.orhanobut.logger.Logger
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.focus_planet_raiders_layout.*
import app.android.ui.dp2px
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity

class FocusPlanetRaidersActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_planet_raiders_layout)
        setupNavBar()
    }

    override fun onInitData() {

    }

    private fun setupNavBar() {
        nav_bar.replaceLeftButton(R.drawable.focus_ic_nav_bar_back_white) { onCloseClick(it) }
        nav_bar.setCenterContentWithColor(getString(R.string.raiders), Color.WHITE)
        nav_bar.background = ColorDrawable(Color.WHITE)
        // The alpha is set on the drawable just assigned, and onScrollChanged keeps changing that
        // same drawable later.
        nav_bar.background.alpha = 0
        val max = dp2px(24f)
        sv.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            onScrollChanged(max, scrollY)
        }
    }

    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun onScrollChanged(max: Int, scrollY: Int) {
        // The threshold is computed on every scroll event because nav_bar.height is only known
        // after layout; for example, 72px of offset plus a 150px bar gives 222.
        val total = max + nav_bar.height
        Logger.d("scrollY $scrollY max $total")
        if (scrollY >= total) {
            nav_bar.background.alpha = 255
            nav_bar.setCenterContentColor(Color.BLACK)
            nav_bar.setLeftButtonColorFilter(Color.BLACK)
        } else {
            // With total 200 and scrollY 50, ratio is 0.25, so alpha is 64 and the gray level is
            // 191 (0xFFBFBFBF).
            val ratio = scrollY * 1f / total
            nav_bar.background.alpha = (255f * ratio).roundToInt()
            // Opaque gray that goes from white to black as the bar becomes opaque
            val color = (255f * (1 - ratio)).roundToInt().let { 0xff shl 24 or (it shl 16) or (it shl 8) or it }
            nav_bar.setCenterContentColor(color)
            nav_bar.setLeftButtonColorFilter(color)
        }
    }

}
