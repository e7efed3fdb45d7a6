/*
 * Shows the courses of one training type in a list and opens one when tapped. The list is filled
 * by a coroutine tied to the view lifecycle, which calls CourseApi with the type from the
 * arguments. A tap on a locked course only shows a toast. A tap on an unlocked course fetches its
 * detail, turns it into a train item of this type, and stores it in TrainPlanRepository. It then
 * starts the stage screen or the single-course screen. Load and open failures go first to
 * ErrorHandler, and a toast appears only when ErrorHandler does not handle them.
 */
package app.brisano

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.showToast
import app.base.BaseFragment
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.log.LogUtil
import app.media.glide.GlideProvider
import app.media.player.ErrorHandler
import app.network.api.CourseApi
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.push.FocusTrainCourseStageActivity
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.model.TrainCourse
import tech.velvivan.focusnow.train.model.toTrainItem

/**
 * The course list of one training type (the "TRAIN_TYPE" argument, used as the course
 * subCategory). An unlocked course becomes the current train item of that type and opens its
 * stages, or the course itself when it has a single stage.
 */
class TrainCourseFragment : BaseFragment() {

    /**
     * newInstance is the way to build this fragment, because trainType reads its argument with
     * requireArguments.
     */
    companion object {
        private const val TRAIN_TYPE = "TRAIN_TYPE"

        fun newInstance(trainType: Int): TrainCourseFragment = TrainCourseFragment().apply {
            arguments = Bundle().apply { putInt(TRAIN_TYPE, trainType) }
        }
    }

    /**
     * requireArguments throws if the fragment has no arguments Bundle. getInt returns 0 if the key
     * is absent.
     */
    private val trainType: Int by lazy { requireArguments().getInt(TRAIN_TYPE) }
    private val courseApi by inject<CourseApi>()
    private val trainPlanRepository by inject<TrainPlanRepository>()

    override fun getLayoutId(): Int = R.layout.focus_train_course_fragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index level-1 picks both the icon and the name in levelNames. For example, level 3 shows
        // focus_level_intermediate and the third string of level_list.
        val levelIcons = arrayOf(
            R.drawable.focus_level_entry, R.drawable.focus_level_junior, R.drawable.focus_level_intermediate,
            R.drawable.focus_level_senior, R.drawable.focus_level_speciality
        )
        val levelNames = resources.getStringArray(R.array.level_list)
        val adapter = ItemAdapter<TrainCourse>(R.layout.focus_train_meditation_course_item, onBind = { holder, item ->
            holder.containerView.findViewById<TextView>(R.id.tv_title).text = item.name
            val banner = holder.containerView.findViewById<ImageView>(R.id.iv_bg)
            GlideProvider.with(banner).load(item.banner).into(banner)
            if (item.level in 1..levelIcons.size) {
                // Runs only when the level is in 1..5. For any other level, this bind sets neither
                // the icon nor the level text.
                holder.containerView.findViewById<ImageView>(R.id.iv_level).setImageResource(levelIcons[item.level - 1])
                holder.containerView.findViewById<TextView>(R.id.tv_voice).text = levelNames[item.level - 1]
            }
            holder.containerView.findViewById<View>(R.id.iv_mask).visibility = if (item.unlocked) View.GONE else View.VISIBLE
        }).setOnCreate { holder, _ ->
            holder.setItemClickListener(holder.itemView) { openCourse(it) }
        }
        // The adapter is created once per view and attached here. submitList later fills it from
        // the coroutine.
        view.findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // viewLifecycleOwner's scope cancels this load when the fragment's view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The fetched list replaces the adapter's contents. The arguments 1 and 500 are
                // passed as they stand.
                adapter.submitList(courseApi.getCourseList(AppConfig.getAuthorizationHeader(), 1, 500, trainType).list)
            } catch (e: Throwable) {
                LogUtil.e(e, "TrainCourseFragment, load courses")
                // context may be null if the fragment is detached by then, and in that case no
                // toast shows.
                if (!ErrorHandler.handleError(e)) context?.showToast(getString(R.string.fetch_course_data_error))
            }
        }
    }

    private fun openCourse(course: TrainCourse) {
        // Locked courses are shown with a mask in the list, and tapping them only gives a toast.
        if (!course.unlocked) {
            context?.showToast(getString(R.string.course_not_change_yet))
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // copy replaces the type from the detail with this fragment's trainType, so the
                // stored item belongs to the list it was opened from.
                val trainItem = courseApi.getCourseDetail(AppConfig.getAuthorizationHeader(), course.id).toTrainItem().copy(type = trainType)
                // The repository is updated before the activity check. If the fragment has lost
                // its activity, the state is still set but nothing is started.
                trainPlanRepository.trainingStarted = true
                trainPlanRepository.currentTrainItem = trainItem
                val activity = activity ?: return@launch
                // A course with more than one stage opens the stage list. One stage, or zero,
                // opens the course screen directly. For example, totalStage 3 leads to
                // FocusTrainCourseStageActivity.
                val target = if (trainItem.totalStage > 1) FocusTrainCourseStageActivity::class.java else FocusTrainCourseActivity::class.java
                activity.startActivity(Intent(activity, target))
            } catch (e: Throwable) {
                // A failure here can come from the detail request or from the steps after it. The
                // repository may already be updated if the failure happens after those
                // assignments.
                if (!ErrorHandler.handleError(e)) context?.showToast(getString(R.string.fetch_course_detail_error))
            }
        }
    }
}
