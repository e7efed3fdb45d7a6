/*
 * Shows the stages of the repository's current training item as a horizontal list that snaps to
 * items, with a background and per-stage pictures chosen from substrings of the item's localIndex.
 * The item is read lazily on first use, and onCreate sets the content view before the synthetic
 * views are touched. Each row is open or locked by comparing its stage number with the item's
 * currentStage, unless AppConfig unlocks all stages. Tapping an open row stores the stage in
 * item.selectedStage before FocusTrainCourseActivity is started.
 */
package tech.velvivan.focusnow.core.push

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.recyclerview.widget.LinearSnapHelper

import com.makeramen.roundedimageview.RoundedImageView

import kotlinx.android.synthetic.main.activity_course_stage.*
import kotlinx.android.synthetic.main.item_stage_layout.*

import org.koin.android.ext.android.inject

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.utility.SpanUtils
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import app.android.ui.DensityUtils

class FocusTrainCourseStageActivity : BaseActivity() {

    private val trainPlanRepository: TrainPlanRepository by inject()

    /**
     * Each picture list is indexed by stage - 1, so stage 1 maps to index 0 and stage 7 to index
     * 6.
     */
    private val carPicList = arrayListOf(
        R.drawable.ic_car_stage_1,
        R.drawable.ic_car_stage_2,
        R.drawable.ic_car_stage_3,
        R.drawable.ic_car_stage_4,
        R.drawable.ic_car_stage_5,
        R.drawable.ic_car_stage_6,
        R.drawable.ic_car_stage_7
    )

    private val treePicList = arrayListOf(
        R.drawable.ic_tree_stage_1,
        R.drawable.ic_tree_stage_2,
        R.drawable.ic_tree_stage_3,
        R.drawable.ic_tree_stage_4,
        R.drawable.ic_tree_stage_5,
        R.drawable.ic_tree_stage_6,
        R.drawable.ic_tree_stage_7
    )

    private val quartsPicList = arrayListOf(
        R.drawable.ic_quarts_stage_1,
        R.drawable.ic_quarts_stage_2,
        R.drawable.ic_quarts_stage_3,
        R.drawable.ic_quarts_stage_4,
        R.drawable.ic_quarts_stage_5,
        R.drawable.ic_quarts_stage_6,
        R.drawable.ic_quarts_stage_7
    )

    /**
     * Checks run in a fixed order and the first match wins; a null localIndex becomes empty and
     * matches nothing, leaving the layout's own background.
     */
    private fun initBackGround() {
        item?.let {
            val localIndex = it.localIndex ?: ""
            if (localIndex.contains("car-2-02")) {
                iv_bg.setImageResource(R.drawable.bg_course_stage_car_202)
            } else if (localIndex.contains("tree")) {
                iv_bg.setImageResource(R.drawable.bg_course_stage_tree)
            } else if (localIndex.contains("quarts")) {
                iv_bg.setImageResource(R.drawable.bg_course_stage_quarts)
            }
        }
    }

    /**
     * Uses the same substring order as initBackGround, so each stage picture belongs to the same
     * set as the background.
     */
    private fun initStagePic(iv: RoundedImageView, stage: Int) {
        item?.let {
            val localIndex = it.localIndex ?: ""
            if (localIndex.contains("car-2-02")) {
                iv.setImageResource(carPicList[stage - 1])
            } else if (localIndex.contains("tree")) {
                iv.setImageResource(treePicList[stage - 1])
            } else if (localIndex.contains("quarts")) {
                iv.setImageResource(quartsPicList[stage - 1])
            }
        }
    }

    /**
     * Resolved once on first access, which is initBackGround in onCreate; later changes to the
     * repository's current item are not seen by this screen.
     */
    private val item by lazy { trainPlanRepository.currentTrainItem }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_stage)
        initBackGround()
        iv_back.setOnClickListener {
            finish()
        }
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        item?.let { item ->
            rv.adapter = ItemAdapter<Int>(R.layout.item_stage_layout) { holder, position -> with(holder) {
                // A null currentStage counts as 1, so the first stage is still open.
                val unLockStage = item.currentStage ?: 1
                // The value named position is treated as a 1-based stage number; with currentStage
                // 3, stages 1 to 3 are open and 4 onward are locked.
                val isUnLock = unLockStage >= position || AppConfig.isAllStageUnlocked()

                cl_lock.visibility = if (isUnLock) View.GONE else View.VISIBLE
                // The selected state doubles as the unlock flag that the click listener checks
                // before opening the course.
                tv_start_game.isSelected = isUnLock
                initStagePic(ri, position)
                // Overseas builds show only the number; otherwise the number sits between two
                // localized strings set to font size 15.
                tv_stage.text = if (AppConfig.isOverseas()) {
                    position.toString()
                } else {
                    SpanUtils()
                        .append(resources.getString(R.string.stage_txt1))
                        .setFontSize(15, true)
                        .append(" $position ")
                        .append(resources.getString(R.string.stage_txt2))
                        .setFontSize(15, true)
                        .create()
                }
            } }.apply {
                // For totalStage 5 the list is [1, 2, 3, 4, 5]; a totalStage of 0 gives an empty
                // list.
                submitList((1..item.totalStage).map { it })
            }.setOnCreate { holder, _ -> with(holder) {
                setItemClickListener(itemView) { stage ->
                    if (tv_start_game.isSelected) {
                        item.selectedStage = stage
                        startActivity(Intent(this@FocusTrainCourseStageActivity, FocusTrainCourseActivity::class.java))
                        // In simulated mode this screen closes after launching, so going back
                        // skips it.
                        if (AppConfig.getSimulated()) {
                            finish()
                        }
                    }
                }
            } }
            // Each item gets 7.5dp per side, giving 15dp between neighbours, while the first item
            // gets 40dp on the left and the last 40dp on the right.
            rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    var position = parent.getChildAdapterPosition(view)
                    var count = parent.adapter?.itemCount ?: 0

                    outRect.left = DensityUtils.dpToPx(this@FocusTrainCourseStageActivity, 7.5f).toInt()
                    outRect.right = DensityUtils.dpToPx(this@FocusTrainCourseStageActivity, 7.5f).toInt()
                    if (position == 0) {
                        outRect.left = DensityUtils.dpToPx(this@FocusTrainCourseStageActivity, 40f).toInt()
                    }
                    // Turns the count into the last index, so with 5 items position 4 gets the
                    // wide right edge; a single item gets both wide edges.
                    count -= 1
                    if (position == count) {
                        outRect.right = DensityUtils.dpToPx(this@FocusTrainCourseStageActivity, 40f).toInt()
                    }
                }
            })
            tv_title.text = item.name
            tv_brief.text = item.brief
            LinearSnapHelper().attachToRecyclerView(rv)
        }
    }

    /**
     * Nothing is loaded here; all setup happens in onCreate.
     */
    override fun initData() {
    }
}
