/*
 * Shows a career summary from PlanetMainlandsViewModel: a timeline of past events, total days,
 * energy spent and a count of unlockable elements. onCreate sets the layout before initView, which
 * reads the views and the view model's values. The navigation bar starts fully transparent, and
 * scrolling the page passes the scroll offset to applyNavBarAlpha. The bar's buttons close the
 * screen or open the encyclopedia.
 */
package tech.velvivan.focusnow.planet.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.koin.androidx.viewmodel.ext.android.viewModel

import tech.velvivan.adapter.SimpleListAdapter
import app.recycler.setItemClickListener as itemClick
import app.reward.analytics.trackAction
import app.planet.mainland.PlanetMainlandsViewModel
import tech.velvivan.focusnow.util.DATE_FORMAT
import app.android.ui.DensityUtils as DisplayUtils
import tech.velvivan.focusnow.util.YEAR_FORMAT
import app.util.TimeFormatter.formatTime
import train.session.applyNavBarAlpha

import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.DashLineView
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.data.entity.Event
import tech.velvivan.focusnow.ui.widget.TekoTextView

class AchievementActivity : BaseActivity() {

    fun onBeforeInitView() = Unit

    /**
     * Koin resolves this lazily, so the view model is first obtained when initView reads
     * careerValue.
     */
    private val mViewModel by viewModel<PlanetMainlandsViewModel>()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_achievement)
        initView()
    }

    private fun initView() {
        val career = mViewModel.careerValue
        with(findViewById<FocusNavigationBar>(R.id.nav_bar)) {
            replaceLeftButton(R.drawable.focus_ic_nav_bar_back_white) { onBackClick(it) }
            replaceRightButton(R.drawable.focus_ic_book) { onEncyclopediaClick(it) }
            setCenterContentWithColor(context.getString(R.string.achievement), Color.WHITE)
            replaceLeftButton(R.drawable.focus_ic_nav_bar_back_white) { onCloseClick(it) }
            // A white background at alpha 0 makes the bar start invisible over the header; the
            // scroll listener then adjusts it from the scroll offset.
            background = ColorDrawable(Color.WHITE)
            background.alpha = 0
        }
        val nestedScrollView = findViewById<NestedScrollView>(R.id.ns_container)
        // Only the vertical offset is used, and the bar is looked up again on each scroll event.
        nestedScrollView.setOnScrollChangeListener { v: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            val navigationBar = findViewById<FocusNavigationBar>(R.id.nav_bar)
            applyNavBarAlpha(scrollY, navigationBar)
        }
        // The adapter is built only when there are events; with none, the list keeps no adapter
        // but still gets its layout manager below.
        if (career.events.isNotEmpty()) {
            val eventListAdapter = SimpleListAdapter<Event>(
                    layoutRes = R.layout.focus_activity_achievemnet_list_item_layout,
                    onBind = {
                        val pointLp = containerView!!.findViewById<ImageView>(R.id.point).layoutParams
                        if (adapterPosition == 0) {
                            // The first row gets the large 14dp dot as the head of the timeline;
                            // every other row gets an 8dp dot. Both branches set size and image
                            // because rows are reused.
                            containerView!!.findViewById<ImageView>(R.id.point).setImageResource(R.drawable.focus_achievement_list_item_big_point_shape)
                            pointLp.width = DisplayUtils.dp2px(FocusApp.context, 14f)
                            pointLp.height = DisplayUtils.dp2px(FocusApp.context, 14f)
                        } else {
                            containerView!!.findViewById<ImageView>(R.id.point).setImageResource(R.drawable.focus_achievement_list_item_point_shape)
                            pointLp.width = DisplayUtils.dp2px(FocusApp.context, 8f)
                            pointLp.height = DisplayUtils.dp2px(FocusApp.context, 8f)
                        }
                        containerView!!.findViewById<ImageView>(R.id.point).layoutParams = pointLp
                        if (adapterPosition == career.events.size - 1) {
                            // The dash line joining a dot to the next is hidden on the last row;
                            // with 3 events, position 2 hides it and positions 0 and 1 show it.
                            containerView!!.findViewById<DashLineView>(R.id.dl_dash_line).visibility = View.GONE
                        } else {
                            containerView!!.findViewById<DashLineView>(R.id.dl_dash_line).visibility = View.VISIBLE
                        }
                        containerView!!.findViewById<TextView>(R.id.tv_desc).text = it.event
                        containerView!!.findViewById<TextView>(R.id.tv_date).text = formatTime(it.eventTime, DATE_FORMAT)
                        containerView!!.findViewById<TextView>(R.id.tv_year).text = formatTime(it.eventTime, YEAR_FORMAT)
                    }
            ).bindEvent {
                containerView!!.setOnClickListener { Unit }
            }
            // Rows are bound from this list, so the size check in onBind matches career.events.
            eventListAdapter.submitList(career.events)
            findViewById<RecyclerView>(R.id.rv_achievement).adapter = eventListAdapter
        }
        // Counts the elements of all lands with landId below 40; null elements count as 0. For
        // lands 3 with 5 elements, 12 with null and 45 with 4, the result is 5.
        var reqUnlock = 0
        mViewModel.unlockProgress.lands.filter {
            it.landId < 40
        }.forEach {
            reqUnlock += it.elements?.size ?: 0
        }
        findViewById<RecyclerView>(R.id.rv_achievement).layoutManager = LinearLayoutManager(this)
        findViewById<TekoTextView>(R.id.tv_total_day).text = career.days.toString()
        findViewById<TekoTextView>(R.id.tv_total_energy).text = career.costEnergy.toString()
        // The sum is shown as plain text, with no formatting.
        findViewById<TekoTextView>(R.id.tv_unlock_num).text = "$reqUnlock"
    }

    private fun onBackClick(v: View) {
        finish()
    }


    private fun onEncyclopediaClick(v: View) {
        // The action is tracked before the encyclopedia opens.
        trackAction("planet_click_encyclopedia")
        startActivity(Intent(this, FocusEncyclopediaActivity::class.java))
    }

    private fun onCloseClick(v: View) {
        finish()
    }
}
