/*
 * Shows the meditation course list: when the view is created it fetches courses from CourseApi,
 * sorts them by dimension and binds them to a RecyclerView row by row. Tapping an unlocked row
 * fetches that course's detail, stores it in TrainPlanRepository and opens a multi-stage or
 * single-course screen. Tapping a locked row offers a dialog leading to the mall. After binding,
 * the fragment waits briefly and, on Wi-Fi, preloads every course's resources once, guarded by the
 * repository's evaluationPending flag. Request failures show the server's JSON "message" when it
 * can be parsed, otherwise a fixed error string.
 */
package app.focus.trainrecord

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.DensityUtils
import app.android.ui.showToast
import app.base.BaseFragment
import app.common2.AppConfig
import app.common2.preloadResources
import app.context.AppUtils2
import app.util.NetworkUtils
import app.coroutine.zip
import app.domain.repository.TrainPlanRepository
import app.media.glide.GlideProvider
import app.log.LogUtil
import app.network.api.CourseApi
import app.network.error.ExceptionHandler
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener
import app.reward.analytics.trackEvent
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.push.FocusTrainCourseStageActivity
import tech.velvivan.focusnow.mall.activity.FocusMallActivity
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.model.TrainCourse
import tech.velvivan.focusnow.train.model.toTrainItem
import tech.velvivan.focusnow.ui.dialog.CommonDialog

/**
 * Use the [TrainMeditationFragment.create] factory method to
 * create an instance of this fragment.
 */
class TrainMeditationFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so every instance starts in the same state and loads its data in
         * onViewCreated.
         */
        fun create(): TrainMeditationFragment = TrainMeditationFragment()
    }

    private val topBarEnabled: Boolean = true

    private val pageName = "course_brainRelax_show"

    /**
     * topBarEnabled is a constant true, so this page is always reported as tracked under pageName.
     */
    override fun isPageTracked(): Boolean = topBarEnabled

    override fun getPageName(): String = pageName

    override fun getLayoutId() = R.layout.focus_train_course_fragment

    /**
     * Koin resolves this CourseApi lazily on first use; it serves both the list request and the
     * per-course detail requests.
     */
    private val courseViewModel by inject<CourseApi>()

    /**
     * Repository state written here (trainingStarted, currentTrainItem, evaluationPending) is set
     * before any course activity is started.
     */
    private val resourceViewModel by inject<TrainPlanRepository>()

    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.dispose()
    }

    override fun onFirstLaunch() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LogUtil.d("FocusTrainMeditationFragment, onViewCreated")

        // Scoped to the view lifecycle, so the request and the delayed preload are cancelled when
        // the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val responseList = courseViewModel.getCourseList(AppConfig.getAuthorizationHeader(), 1, 500, 1)
                // sortedBy is stable, so courses sharing a dimension keep their server order, and
                // each dimension forms one contiguous run for the section headers.
                val courseList = responseList.list.sortedBy { it.dimension }
                bindCourseList(courseList)
                delay(500)
                // Preload receives the unsorted list; order does not matter there.
                preLoadMeditationCourse(responseList.list)
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so that leaving the screen does not end in an error
                // toast.
                if (throwable is CancellationException) throw throwable
                LogUtil.e(throwable, "FocusTrainMeditationFragment, preLoadCourse")
                val responseException = if (throwable is Exception) {
                    ExceptionHandler.toResponseThrowable(throwable)
                } else {
                    // A non-Exception throwable is wrapped with code 1000 so both cases expose
                    // errorMessage.
                    ExceptionHandler.ResponseThrowable(throwable, 1000)
                }
                try {
                    // If errorMessage is not JSON or has no "message" key, JSONObject throws and
                    // the fallback toast below is shown instead.
                    val message = JSONObject(responseException.errorMessage).getString("message")
                    AppUtils2.getApplication().showToast(message)
                } catch (e: Exception) {
                    // The fallback toast is skipped when the fragment is already detached and has
                    // no context.
                    context?.let {
                        it.showToast(getString(R.string.fetch_course_data_error))
                    }
                }
            }
        }
    }

    /**
     * Only dimensions 18, 19 and 20 have titles; any other value gives a header with empty text.
     */
    private fun getDimensionTitle(dimension: Int): String =
        when (dimension) {
            18 -> getString(R.string.focus_course_title1)
            19 -> getString(R.string.focus_course_title2)
            20 -> getString(R.string.focus_course_title3)
            else -> ""
        }

    @SuppressLint("SetTextI18n")
    private fun bindCourseList(courseList: List<TrainCourse>) {
        // Parallel to levelResTextList: level n uses index n - 1, so level 3 maps to
        // focus_level_intermediate and course_medium_level.
        val levelResList = arrayOf(
            R.drawable.focus_level_entry, R.drawable.focus_level_junior,
            R.drawable.focus_level_intermediate, R.drawable.focus_level_senior, R.drawable.focus_level_speciality
        )

        val levelResTextList = arrayOf(
            getString(R.string.course_entry_level), getString(R.string.course_primary_level),
            getString(R.string.course_medium_level), getString(R.string.course_advanced_level),
            getString(R.string.course_major_level)
        )

        val adapter = ItemAdapter<TrainCourse>(R.layout.focus_train_meditation_course_item, onBind = { holder, item -> with(holder) {
            containerView!!.findViewById<TextView>(R.id.tv_title).text = item.name
            val ivBg = containerView!!.findViewById<ImageView>(R.id.iv_bg)
            GlideProvider.with(ivBg)
                .load(item.banner)
                .transform(CenterCrop(),RoundedCorners(DensityUtils.dp2px(20f)))
                .into(ivBg)

            // Levels outside 1..5 set neither the badge image nor the level text.
            if (item.level in 1..levelResTextList.size) {
                containerView!!.findViewById<ImageView>(R.id.iv_level).setImageResource(levelResList[item.level - 1])
                containerView!!.findViewById<TextView>(R.id.tv_voice).text = levelResTextList[item.level - 1]
            }
            // The mask covers locked courses; unlocked ones hide it.
            containerView!!.findViewById<View>(R.id.iv_mask).visibility =
                if (!item.unlocked) View.VISIBLE else View.GONE

            // show the section header on the first course of each dimension in the list
            val index = courseList.indexOf(item)
            // Example: dimensions [18, 18, 19] give headers on rows 0 and 2 only, because row 1
            // matches row 0's dimension.
            val previousDimension = courseList.getOrNull(index - 1)?.dimension ?: 0
            // Overseas builds never show section headers.
            if (item.dimension != previousDimension && !AppConfig.isOverseas()) {
                containerView!!.findViewById<View>(R.id.ll_top).visibility = View.VISIBLE
                // A header shows only when this item's dimension differs from the one before it
                // in the list. Starting from 0, the first course gets a header unless its dimension is 0.
                containerView!!.findViewById<TextView>(R.id.tv_state_title).text =
                    getDimensionTitle(item.dimension)
            } else {
                containerView!!.findViewById<View>(R.id.ll_top).visibility = View.GONE
            }
        } }).setOnCreate { holder, _ -> with(holder) {
            setItemClickListener(itemView) {
                // Unlocked courses fetch their detail before navigating, so a failed request
                // leaves the user on this list with a toast.
                if (it.unlocked) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            val trainItem =
                                courseViewModel.getCourseDetail(AppConfig.getAuthorizationHeader(), it.id).toTrainItem()
                            activity?.let { activity ->
                                resourceViewModel.trainingStarted = true
                                resourceViewModel.currentTrainItem = trainItem
                                context?.trackEvent("fn2.5_course_brainRelax_name",trainItem.name)
                                // Courses with more than one stage open the stage screen; a
                                // totalStage of 1 or less opens the single-course screen.
                                if (trainItem.totalStage > 1) {
                                    val intent = Intent(activity, FocusTrainCourseStageActivity::class.java)
                                    activity.startActivity(intent)
                                } else {
                                    val intent = Intent(activity, FocusTrainCourseActivity::class.java)
                                    activity.startActivity(intent)
                                }
                            }
                        } catch (throwable: Throwable) {
                            val responseException = if (throwable is Exception) {
                                ExceptionHandler.toResponseThrowable(throwable)
                            } else {
                                ExceptionHandler.ResponseThrowable(throwable, 1000)
                            }
                            try {
                                val message = JSONObject(responseException.errorMessage).getString("message")
                                // The application-level context lets the toast appear even if this
                                // fragment has lost its own context.
                                FocusApp.AppContextHolder.get().showToast(message)
                            } catch (e: Exception) {
                                context?.let { context ->
                                    context.showToast(getString(R.string.fetch_course_detail_error))
                                }
                            }
                        }
                    }
                } else {
                    // Locked courses open a dialog: cancel only dismisses it, and the right button
                    // opens the mall.
                    CommonDialog(
                        requireContext(),
                    ).setContentText(getString(R.string.course_not_change_yet))
                        .setLeftButtonRes(R.string.dialog_cancel) {}
                        .setRightButtonText(getString(R.string.to_cash_in)) {
                            val activity = requireActivity()
                            val intent = Intent(activity, FocusMallActivity::class.java)
                            activity.startActivity(intent)
                        }
                        .show()
                }
            }
        } }
        // The adapter and list are set before the layout manager; rows are laid out once the
        // layout manager is attached.
        view!!.findViewById<RecyclerView>(R.id.rv).adapter = adapter
        adapter.submitList(courseList)
        view!!.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(context)
    }

    private suspend fun preLoadMeditationCourse(courses: List<TrainCourse>) {
        // Preloading runs only on Wi-Fi and only while evaluationPending is false, so it runs at
        // most once per pass until the flag is reset.
        if (!NetworkUtils.isWifi(requireContext()) || resourceViewModel.evaluationPending) return
        // course details are fetched one after another; the resource downloads then run together
        zip(*courses.map {
            LogUtil.d("FocusTrainMeditationFragment, preLoadMeditationCourse $it")
            // runCatching turns a failed detail request into a no-op lambda, so one bad course
            // does not stop the others from being preloaded.
            runCatching {
                val trainItem = courseViewModel.getCourseDetail(AppConfig.getAuthorizationHeader(), it.id).toTrainItem()
                // The detail is fetched now, but preloadResources runs only when zip invokes the
                // returned lambda.
                suspend { preloadResources(trainItem) }
            }.getOrNull() ?: suspend {}
        }.toTypedArray())
        // The flag is set after zip returns, even if some courses failed and got no-op lambdas.
        resourceViewModel.evaluationPending = true
        LogUtil.d("FocusTrainMeditationFragment, course resource cache finished")
    }
}
