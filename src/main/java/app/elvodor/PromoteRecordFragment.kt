/*
 * Shows either course-video play history or collected courses in one list, chosen by a mode flag
 * on a view model shared with the host activity. It also has an editing mode for selecting and
 * deleting records. When the mode flag emits, the fragment asks the view model to load the
 * matching list. The list's emission replaces the contents of the local records list handed to the
 * lazily built adapter, and the adapter is redrawn. Rows show the cover, attention level,
 * duration, watch progress and answer progress. Tapping a row toggles its check mark while
 * editing; otherwise it selects the course and opens the video screen.
 */
package app.elvodor

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import app.attention.AttentionLevel
import app.base.BaseFragment
import app.course.CourseRepository
import app.pretask.ui.onContextReady
import app.promote.viewmodel.PromoteRecordViewModel
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener as itemClick
import app.rxlife.subscribe
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.focus_promote_record_pager.*
import kotlinx.android.synthetic.main.focus_promote_unit_item.*
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.PromoteRecord
import tech.velvivan.focusnow.data.entity.toCourse
import tech.velvivan.focusnow.promote.activity.FocusCourseVideoActivity
import tech.velvivan.focusnow.promote.activity.FocusPromoteRecordActivity

/**
 * Row and button labels are built by string concatenation, so the hard-coded text lint warning is
 * suppressed for the class.
 */
@SuppressLint("SetTextI18n")
class PromoteRecordFragment : BaseFragment() {

    companion object {
        const val TAG = "PromoteRecordFra"

        /**
         * This is a companion extension so it can reach the private viewModel. It empties the
         * whole play history in history mode, and otherwise all collections.
         */
        private fun PromoteRecordFragment.onAllClearClick(view: View) {
            if (viewModel.isPlayVideoRecordModel.requireValue()) {
                viewModel.clearCourseVideoPlayHistory()
            } else {
                viewModel.clearCollection()
            }
        }

        /**
         * Hands removal to the view model for the list picked by the mode flag; the view model
         * decides which records go.
         */
        private fun PromoteRecordFragment.onClearClick(view: View) {
            if (viewModel.isPlayVideoRecordModel.requireValue()) {
                viewModel.removeCourseVideoPlayHistory()
            } else {
                viewModel.removeCollectionRecord()
            }
        }
    }

    /**
     * Koin scopes this instance to the host activity, so the activity and fragment share the
     * editing and mode state.
     */
    private val viewModel: PromoteRecordViewModel by sharedViewModel()
    /**
     * A host other than FocusPromoteRecordActivity throws ClassCastException when this is first
     * read, which happens while the adapter is built.
     */
    private val hostActivity by lazy { activity as FocusPromoteRecordActivity }
    /**
     * Refilled in place by both record subscribers; the adapter was given this list once, at
     * creation.
     */
    private val records by lazy { mutableListOf<PromoteRecord>() }
    /**
     * The first access also attaches this adapter and a LinearLayoutManager to rl_view, so it must
     * happen after the view exists; the editing subscriber's itemCount read is normally that first
     * access.
     */
    private val adapter by lazy {
        val tempAdapter = ItemAdapter<PromoteRecord>(R.layout.focus_promote_unit_item) { holder, item -> with(holder) {
            // The checkbox exists only in editing mode, and its image mirrors item.isChecked on
            // every bind.
            if (viewModel.editing.requireValue()) {
                iv_check_box.visibility = View.VISIBLE
                iv_check_box.setImageResource(if (item.isChecked) R.drawable.focus_ic_checked else R.drawable.focus_ic_un_checked)
            } else {
                iv_check_box.visibility = View.GONE
            }
            Glide.with(this@PromoteRecordFragment).load(item.course.video.coverUrl).into(iv_title)
            // An attention of exactly zero skips the level lookup and gets its own background and
            // text.
            if (item.status.attention == 0f) {
                tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_4)
                tv_attention_tip.text = "专注力:无"
            } else {
                // attention truncated to two decimal places
                val percentDecimal = (item.status.attention * 100).toInt() / 100.0
                // For example, 0.4567 becomes 45 after toInt and is shown as 0.45.
                tv_attention_tip.text = "专注力:${percentDecimal}"
                // The first upper bound the value falls below picks the shape: under LOW.max gives
                // shape 1, under MEDIUM.max gives shape 2, anything else gives shape 3.
                if (item.status.attention < AttentionLevel.LOW.max) {
                    tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_1)
                } else if (item.status.attention < AttentionLevel.MEDIUM.max) {
                    tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_2)
                } else {
                    tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_3)
                }
            }

            var durationValue = item.course.video.duration
            // With an integer duration of 125 this reads 2'5, because the remainder is not
            // zero-padded.
            val s = "${durationValue / 60}" + "'" + "${durationValue % 60}"
            btn_duration.text = s
            tv_title.text = item.course.video.name
            // progressPercent is a fraction, and 0.736 is truncated to 73.
            tv_video_progress.text =
                "已观看" + (item.status.progressPercent * 100).toInt() + "%"

            // Only questions with a non-null userAnswer count as answered, so 2 of 5 shows 已答题2/5.
            val validAnswerSize = item.status.questionAnswers.filter {
                it.userAnswer != null
            }.size
            Log.i(
                TAG,
                "user answer ${validAnswerSize} times "
            )

            tv_answer_progress.text = "已答题" + "${validAnswerSize}/${item.status.questionAnswers.size}"
        } }.setOnCreate { holder, _ -> with(holder) {
            itemClick(root_view) { item ->
                if (viewModel.editing.requireValue()) {
                    // The image is flipped before the flag is, so it shows the state the item is
                    // about to take.
                    iv_check_box.setImageResource(if (item.isChecked) R.drawable.focus_ic_un_checked else R.drawable.focus_ic_checked)
                    item.isChecked = !item.isChecked
                    // The selection count comes from the view model's list for the active mode,
                    // not from records.
                    val selectedCount = if (viewModel.isPlayVideoRecordModel.requireValue()) {
                        viewModel.playHistory.requireValue().count { it.isChecked }
                    } else {
                        viewModel.collectionRecords.requireValue().count { it.isChecked }
                    }
                    // For example, three checked records read 删除（3); both branches produce the
                    // same format.
                    this@PromoteRecordFragment.tv_clear.text = if (selectedCount != 0) {
                        "删除（" + selectedCount + ")"
                    } else {
                        "删除（0)"
                    }
                } else {
                    // not editing: open the course video
                    activity?.apply {
                        onContextReady {
                            // The tapped record becomes the selected course in the repository
                            // before the video activity starts.
                            get<CourseRepository>()
                                .selectCourse(item.toCourse())
                            // A fully watched record, with progress at least 1, starts the
                            // activity with extra type=1; any other record starts it with no
                            // extras.
                            if (item.status.progressPercent >= 1f) {
                                val intent = Intent(this, FocusCourseVideoActivity::class.java)
                                val params = bundleOf("type" to 1)
                                intent.putExtras(params)
                                this.startActivity(intent)
                            } else {
                                this.startActivity(
                                    Intent(
                                        this,
                                        FocusCourseVideoActivity::class.java
                                    )
                                )
                            }
                        }
                    }

                }
            }
        } }

        tempAdapter.submitList(records)
        rl_view.layoutManager = LinearLayoutManager(hostActivity)
        rl_view.adapter = tempAdapter
        tempAdapter
    }

    override fun getLayoutId(): Int = R.layout.focus_promote_record_pager

    override fun onFirstLaunch() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This reading of adapter.itemCount also builds the adapter on first emission.
        viewModel.editing.getValueSubject().subscribe(viewLifecycleOwner) { isEditing ->
            Log.i(
                TAG,
                "receive editing status is editing $isEditing"
            )
            val adapterCount = adapter.itemCount
            // With rows present, both empty-state layouts hide, rows redraw so checkboxes appear
            // or vanish, and the bottom bar follows the editing state.
            if (adapterCount > 0) {
                collection_default_layout.visibility = View.GONE
                history_default_layout.visibility = View.GONE
                adapter.notifyDataSetChanged()
                if (isEditing) {
                    ll_bottom.visibility = View.VISIBLE
                } else {
                    ll_bottom.visibility = View.GONE
                }
            } else {
                ll_bottom.visibility = View.GONE
                // With no rows, the bottom bar hides and only the other mode's empty layout is
                // hidden.
                if (viewModel.isPlayVideoRecordModel.requireValue()) {
                    collection_default_layout.visibility = View.GONE
                } else {
                    history_default_layout.visibility = View.GONE
                }

            }
        }
        viewModel.playHistory.getSubject().subscribe(viewLifecycleOwner) {
            Log.i(
                TAG,
                "receive courseVideoHistory data"
            )
            // While editing, the delete label is recomputed from the new list's checked items,
            // here using a string resource.
            if (viewModel.editing.requireValue()) {
                val selectedCount = it.count { histroy ->
                    histroy.isChecked
                }
                Log.i(
                    TAG,
                    "receive courseVideoHistory data selectedCount is ${selectedCount}"
                )
                tv_clear.text = if (selectedCount != 0) {
                    getString(R.string.focus_homework_tip34, selectedCount)
                } else {
                    getString(R.string.focus_homework_tip34, 0)
                }
            }
            records.clear()
            records.addAll(it)
            // An empty history forces editing off and shows the history empty state.
            if (records.isEmpty()) {
                viewModel.editing.setValue(false)
                history_default_layout.visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
            } else {
                collection_default_layout.visibility = View.GONE
                history_default_layout.visibility = View.GONE
                adapter.notifyDataSetChanged()
            }
        }
        viewModel.collectionRecords.getSubject().subscribe(viewLifecycleOwner) {
            Log.i(
                TAG,
                "receive courseCollection data"
            )
            // Mirrors the history handler but builds the delete label with a literal string.
            if (viewModel.editing.requireValue()) {
                val selectedCount = it.count { histroy ->
                    histroy.isChecked
                }
                Log.i(
                    TAG,
                    "receive courseCollection data selectedCount is ${selectedCount}"
                )
                tv_clear.text = if (selectedCount != 0) {
                    "删除（" + selectedCount + ")"
                } else {
                    "删除（0)"
                }
            }
            records.clear()
            records.addAll(it)
            if (records.isEmpty()) {
                // nothing left to edit, leave editing mode
                viewModel.editing.setValue(false)
                // Only the collection empty layout is made visible here; the history one keeps its
                // current visibility.
                collection_default_layout.visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
            } else {
                collection_default_layout.visibility = View.GONE
                history_default_layout.visibility = View.GONE
                adapter.notifyDataSetChanged()
            }
        }
        // The record subscribers above are already registered when this triggers a load, and the
        // loaded list arrives through them.
        viewModel.isPlayVideoRecordModel.getValueSubject().subscribe(viewLifecycleOwner) { isCourseVideoPlayHistory ->
            Log.i(
                TAG,
                "receive isPlayVideoRecordModel status"
            )
            if (isCourseVideoPlayHistory) {
                viewModel.getCourseVideoPlayHistory()
            } else {
                viewModel.getCourseCollection()
            }
        }
        // Both buttons route to the companion helpers, which branch on the mode flag when clicked.
        tv_all_clear.setOnClickListener {
            onAllClearClick(it)
        }
        tv_clear.setOnClickListener {
            onClearClick(it)
        }
    }
}
