/*
 * Shows a vertical list of unit courses that the caller passes in through the fragment arguments.
 * Each row shows the cover image, an attention badge coloured by level, the duration, the watched
 * percentage and how many questions were answered. Tapping a row stores the course in
 * CourseRepository and opens FocusCourseVideoActivity. onResume redraws the rows so that changes
 * made in the player appear after returning.
 */
package app.elvodor

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import app.attention.AttentionLevel
import app.base.BaseFragment
import app.course.CourseRepository
import app.course.progressPercent
import app.pretask.ui.onContextReady
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.focus_promote_unit_item.*
import kotlinx.android.synthetic.main.focus_promote_unit_pager.*
import org.koin.android.ext.android.get
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.UnitCourse
import tech.velvivan.focusnow.promote.activity.FocusCourseVideoActivity

class UnitCourseListFragment : BaseFragment() {

    companion object {

        const val COURSE_LIST_KEY = "course_list"
        /**
         * The list goes into the bundle as a Serializable under COURSE_LIST_KEY, and courseList
         * casts it back, so create instances through this method.
         */
        fun newInstance(courseList: ArrayList<UnitCourse>): UnitCourseListFragment {
            val l = UnitCourseListFragment()
            l.arguments = bundleOf(COURSE_LIST_KEY to courseList)
            return l
        }
    }

    /**
     * This is read on first use in onViewCreated, and requireArguments throws if the fragment was
     * made without arguments.
     */
    private val courseList by lazy {
        requireArguments().getSerializable(COURSE_LIST_KEY) as ArrayList<UnitCourse>
    }


    override fun getLayoutId() = R.layout.focus_promote_unit_pager

    override fun onFirstLaunch() {

    }

    override fun onResume() {
        super.onResume()
        // The safe calls skip the refresh when the view or adapter doesn't exist yet.
        rl_view?.adapter?.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rl_view.layoutManager = LinearLayoutManager(requireContext())
        rl_view.adapter = ItemAdapter<UnitCourse>(R.layout.focus_promote_unit_item) { holder, item -> with(holder) {
            iv_check_box.visibility = View.GONE
            Glide.with(this@UnitCourseListFragment).load(item.video.coverUrl)
                .into(iv_title)

            // A score of exactly zero gets its own badge and message instead of a number.
            if (item.status.attention == 0F) {
                tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_4)
                tv_attention_tip.text = getString(R.string.dialog_message_50)
            } else {
                tv_attention_tip.text =
                    String.format(getString(R.string.focus_train_report_tip52) + ":%.1f", item.status.attention)
                // The badge colour comes from the first threshold the score falls under, so 3.2
                // below LOW.max gets shape 1 and is printed to one decimal as ":3.2".
                if (item.status.attention < AttentionLevel.LOW.max) {
                    tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_1)
                } else if (item.status.attention < AttentionLevel.MEDIUM.max) {
                    tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_2)
                } else {
                    tv_attention_tip.setBackgroundResource(R.drawable.focus_attention_bg_shape_3)
                }
            }
            val duration = item.video.duration
            // This splits the duration into quotient and remainder by 60 without zero-padding, so
            // 125 is shown as 2'5.
            val text = "${duration / 60}'${duration % 60}"
            btn_duration.text = text
            tv_title.text = item.video.name
            tv_video_progress.text =
                "已观看" + (item.progressPercent * 100).toInt() + "%"
            // Only answers whose userAnswer is non-null count, so 3 answered out of 5 is shown as
            // 已答题3/5.
            val progress1: Int = item.status.questionAnswers.filter { it.userAnswer != null }
                .size
            val progress2: Int = item.status.questionAnswers.size
            tv_answer_progress.text = "已答题$progress1/$progress2"
        } }.apply {
            submitList(courseList)
            setOnCreate { holder, _ -> with(holder) {
                setItemClickListener(root_view) { course ->
                    requireContext().onContextReady {
                        // Remember the selected course before opening the player; finished courses open with type 1
                        get<CourseRepository>().selectCourse(course)
                        // A progress of 1F or more counts as finished, and the check reads
                        // status.progressPercent rather than the item-level value used for the
                        // label.
                        if (course.status.progressPercent >= 1F) {
                            // The context may be null if the fragment has been detached by the
                            // time the callback runs, and then no activity starts.
                            context?.let { ctx ->
                                val intent = Intent(ctx, FocusCourseVideoActivity::class.java)
                                intent.putExtras(bundleOf("type" to 1))
                                ctx.startActivity(intent)
                            }
                        } else {
                            context?.let { ctx ->
                                ctx.startActivity(Intent(ctx, FocusCourseVideoActivity::class.java))
                            }
                        }
                    }
                }
            } }
        }
    }

}
