/*
 * Shows the training courses as tabs over a view pager, one tab per entry in tabTypes.
 * initViewPager links the tabs to the pager, registers this activity as the tab listener and
 * installs an adapter that builds each page's fragment from its position. onCreate must set the
 * layout before calling it, because it uses view references from that layout. Selecting a tab
 * sends an analytics event chosen by its position.
 */
package tech.velvivan.focusnow.train.activity

import android.os.Bundle
import focus.app.pager.FragmentTabAdapter
import app.reward.analytics.trackAction
import app.common2.AppConfig
import app.brisano.TrainCourseFragment
import app.focus.trainrecord.TrainMeditationFragment
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.focus_activity_all_course.*
import app.log.LogUtil
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity

class FocusTrainAllCourseActivity : BaseActivity(), TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {

    /**
     * Pairs each course type id with its tab title; lazy because getString needs resources that
     * are only ready after construction.
     */
    private val tabTypes by lazy {
        listOf(
            1 to getString(R.string.meditation_train),
            2 to getString(R.string.neural_feedback_train),
            3 to getString(R.string.attention_train),
        )
    }

    override fun translucent(): Boolean = false


    private fun initViewPager() {
        tab_layout.setupWithViewPager(vp)
        tab_layout.addOnTabSelectedListener(this)
        vp.adapter = FragmentTabAdapter(supportFragmentManager,
            tabTypes.map { it.second }, actions = {
                // Outside overseas builds the first tab shows the meditation page
                if (it == 0 && AppConfig.isOverseas().not()) {
                    TrainMeditationFragment.create()
                } else {
                    // The position picks the type id, so position 2 gives type 3.
                    TrainCourseFragment.newInstance(tabTypes.map { it.first }[it])
                }
            })
        // With three tabs, a limit of 3 keeps every page alive instead of recreating it on swipe.
        vp.offscreenPageLimit = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogUtil.log("FocusTrainAllCourseActivity, onCreate")

        setContentView(R.layout.focus_activity_all_course)
        this.iv_back.setOnClickListener { onBackPressed() }
        initViewPager()

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab matches no branch, so no event is tracked.
        when (tab?.position) {
            0 -> trackAction(this, "fn2.5_course_brainRelax_name")
            1 -> trackAction(this, "fn2.5_course_nerve_name")
            2 -> trackAction(this, "fn2.5_course_dimension_name")
        }
    }


}
