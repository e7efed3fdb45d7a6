/*
 * Shows a fixed list of six divisions. onCreate inflates the layout and then calls setup. setup
 * wires the back button, pushes the intro text below the bars once the nav bar has been laid out,
 * and makes the bar transparent. It then fills six progress bars and loads six avatar icons from
 * the injected repository's division list.
 */
package tech.velvivan.focusnow.setting.ui.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.doOnNextLayout
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.focus_division_all_list.*
import org.koin.android.ext.android.inject
import app.android.ui.DensityUtils
import app.common2.AppConfig
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.domain.repository.DivisionDetailRepository

class DivisionListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_division_all_list)
        // setup reads views from the inflated layout, so it has to run after setContentView.
        setup()
    }

    override fun onInitData() {

    }

    fun setup() {
        // The back button calls onBackClick, which finishes the activity.
        this.nav_bar.replaceLeftButton(
            R.drawable.focus_ic_nav_bar_back_black
        ) { onBackClick(it) }

        // Push the intro text below the navigation bar and the status bar
        this.nav_bar.doOnNextLayout {
            (tv_intro.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                nav_bar.height + DensityUtils.dp2px(this, 24F) + DensityUtils.getStatusBarHeight(this)
        }

        this.nav_bar.background = ColorDrawable(Color.WHITE)
        // The bar keeps a white drawable with alpha 0 (range 0 to 255), so it is fully transparent
        // until its alpha is raised.
        this.nav_bar.background.alpha = 0

        // Every bar is set to full progress (1F), and its second argument matches the bar's row
        // index, 0 through 5.
        this.pb_division_0.setProgress(1F, 0)
        this.pb_division_1.setProgress(1F, 1)
        this.pb_division_2.setProgress(1F, 2)
        this.pb_division_3.setProgress(1F, 3)
        this.pb_division_4.setProgress(1F, 4)
        this.pb_division_5.setProgress(1F, 5)


        // Requires repo.divisionList to be non-null with at least six entries: null throws a
        // NullPointerException and a shorter list throws an IndexOutOfBoundsException. Each icon
        // path goes through AppConfig.normalize before Glide loads it into the avatar with the
        // same index.
        Glide.with(this)
            .load(AppConfig.normalize(repo.divisionList!![0].icon))
            .into(this.iv_avatar_0);
        Glide.with(this)
            .load(AppConfig.normalize(repo.divisionList!![1].icon))
            .into(this.iv_avatar_1);
        Glide.with(this)
            .load(AppConfig.normalize(repo.divisionList!![2].icon))
            .into(this.iv_avatar_2);
        Glide.with(this)
            .load(AppConfig.normalize(repo.divisionList!![3].icon))
            .into(this.iv_avatar_3);
        Glide.with(this)
            .load(AppConfig.normalize(repo.divisionList!![4].icon))
            .into(this.iv_avatar_4);
        Glide.with(this)
            .load(AppConfig.normalize(repo.divisionList!![5].icon))
            .into(this.iv_avatar_5);
    }

    /**
     * Koin resolves this lazily on its first use in setup; NONE means the lazy value is not
     * synchronized.
     */
    private val repo: DivisionDetailRepository by inject(mode = LazyThreadSafetyMode.NONE)

    private fun onBackClick(view: View) {
        finish()
    }
}
