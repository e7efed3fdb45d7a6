/*
 * Shows the result screen of a finished course: attention curve charts, completion, correctness
 * and rank figures, and a draggable marker over the attention progress line. Data arrives two
 * ways: the eegData setter draws charts once the view exists, and the view model's report subject
 * feeds updateReport after restoreData is called. The same chart values go into two panels,
 * cl_content and cl_share. The noData flag records whether the placeholder layout is showing, and
 * showChartData and showCongratulation read it. Releasing the marker reports its position as a
 * fraction to the listener from setAttentionListener.
 */
package app.elvodor

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import app.android.ui.AndroidUtils
import app.base.BaseFragment
import app.di.UserSession
import app.media.glide.GlideProvider
import app.promote.viewmodel.FocusCourseVideoViewModel
import app.rxlife.subscribe
import io.reactivex.disposables.CompositeDisposable
import kotlin.math.roundToInt
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.chart.CurveChart
import tech.velvivan.focusnow.data.entity.CourseReport
import tech.velvivan.focusnow.data.entity.UnitCourse
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.attentionValuesArray
import tech.velvivan.focusnow.domain.model.course.attentionValuesForChart
import tech.velvivan.focusnow.domain.model.course.duration
import tech.velvivan.focusnow.domain.model.course.isEmpty
import tech.velvivan.focusnow.promote.component.AttentionLine
import tech.velvivan.focusnow.ui.widget.TekoTextView

/**
 * 专注力记录页
 */
class ElvoDorFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_attention_record

    private val viewModel by viewModel<FocusCourseVideoViewModel>()

    private val currentCourse: UnitCourse
        get() = viewModel.unitCourse

    /**
     * Before the view exists the value is only stored, and onViewCreated draws it later from the
     * field; assigning null keeps whatever chart is already drawn.
     */
    var eegData: EEGData? = null
        set(value) {
            field = value
            if (viewCreated && value != null) {
                showChartData(value)
            }
        }

    /**
     * Gets the marker position as a fraction of the progress line width, once per finger lift.
     */
    private var attentionListener: ((progress: Float) -> Unit)? = null

    /**
     * True between onViewCreated and onDestroyView; the eegData setter checks it so requireView is
     * only reached while a view exists.
     */
    var viewCreated = false

    /**
     * Set by showNoData and cleared by showCourseData, so it tracks which of the two layouts was
     * applied last.
     */
    private var noData = false

    private val disposables = CompositeDisposable()

    override fun onFirstLaunch() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, eegData assignments only store the value until a new view is created.
        viewCreated = false
        disposables.clear()
    }

    fun setAttentionListener(listener: (progress: Float) -> Unit) {
        attentionListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true

        // An average attention of zero or less counts as no recorded data, so the placeholder
        // layout is shown instead of the results.
        if (currentCourse.status.attention > 0f) {
            showCourseData(currentCourse)
            // Draws data that was assigned before the view existed.
            eegData?.let { showChartData(it) }
        } else {
            showNoData()
        }

        // 拖动范围：专注力进度条的左右两端
        var minX = 0f
        // Drag bounds come from the marker's width, which is only known after layout.
        var maxX = 0f
        val spray: ImageView = view.findViewById(R.id.iv_spray)
        // If the marker is already laid out the bounds are computed now; otherwise they wait for
        // its first layout pass.
        if (ViewCompat.isLaidOut(spray) && !spray.isLayoutRequested) {
            minX = requireView().findViewById<AttentionLine>(R.id.attention_progress).x - spray.width / 2f
            spray.x = minX
            maxX = minX + requireView().findViewById<AttentionLine>(R.id.attention_progress).width
        } else {
            spray.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Removed on its first call, so later layout passes don't reset the marker to
                    // the left end.
                    v.removeOnLayoutChangeListener(this)
                    minX = requireView().findViewById<AttentionLine>(R.id.attention_progress).x - v.width / 2f
                    v.x = minX
                    maxX = minX + requireView().findViewById<AttentionLine>(R.id.attention_progress).width
                }
            })
        }
        spray.setOnTouchListener { v, event ->
            when (event.action) {
                // Keeps the ViewPager with id vp from taking a horizontal drag on the marker as a
                // page swipe.
                MotionEvent.ACTION_DOWN -> activity?.run { findViewById<ViewPager>(R.id.vp).requestDisallowInterceptTouchEvent(true) }
                MotionEvent.ACTION_MOVE -> {
                    // Centres the marker under the finger's screen x, then clamps it into
                    // minX..maxX.
                    val x = event.rawX - v.width / 2f
                    v.x = when {
                        x < minX -> minX
                        x > maxX -> maxX
                        else -> x
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // With minX 30 and maxX 230, a marker at x=130 reports 0.5.
                    attentionListener?.invoke((v.x - minX) / (maxX - minX))
                }
            }
            // Consuming every event keeps the whole gesture on the marker.
            true
        }
        view.findViewById<TextView>(R.id.tv_share_).setOnClickListener {
            (activity as? BaseActivity)?.apply {
            }
        }
        // Subscribing before restoreData is called means a report pushed during that call is
        // already observed; the subscription is bound to the view's lifecycle.
        viewModel.reportLiveData.getValueSubject().subscribe(viewLifecycleOwner) {
            updateReport(it)
        }
        viewModel.restoreData()
    }

    private fun updateReport(report: CourseReport) {
        // Goes through the setter, which redraws the charts when the view exists and the value is
        // not null.
        eegData = viewModel.eegData
        val numComplete = report.numberCompleted
        // Ratios become percentages: a correctRate of 0.856 gives 85.6, shown as "86%".
        val correctRate = report.correctRate * 100f
        val rankRate = report.rank * 100f
        requireView().let {
            it.findViewById<ViewGroup>(R.id.cl_content).let { group ->
                group.findViewById<TekoTextView>(R.id.tv_learn_num).text = numComplete.toString()
                group.findViewById<TekoTextView>(R.id.tv_percent).text = correctRate.roundToInt().toString() + "%"
                group.findViewById<TekoTextView>(R.id.tv_exceed_percent).text = rankRate.roundToInt().toString() + "%"
            }
            it.findViewById<View>(R.id.cl_share).let { group ->
                group.findViewById<TekoTextView>(R.id.tv_learn_num).text = numComplete.toString()
                group.findViewById<TekoTextView>(R.id.tv_exceed_percent).text = rankRate.roundToInt().toString() + "%"
                // In the share panel, a rate of zero or less shows "-" instead of a percentage.
                if (correctRate > 0) {
                    group.findViewById<TekoTextView>(R.id.tv_percent).text = "%.0f%%".format(correctRate)
                }
                else {
                    group.findViewById<TekoTextView>(R.id.tv_percent).text = "-"
                }
            }

        }
    }

    private fun showChartData(eegData: EEGData) {
        // Empty EEG data only resets the progress line to a single zero value; charts and layout
        // stay as they are.
        if (!eegData.isEmpty()) {
            val attentionValues = eegData.attentionValuesForChart()
            val attentionArray = eegData.attentionValuesArray()
            requireView().findViewById<ViewGroup>(R.id.cl_content).let { view ->
                view.findViewById<CurveChart>(R.id.chart).let {
                    it.setDuration(eegData.duration())
                    it.setValue(attentionValues)
                    it.invalidate()
                }
                view.findViewById<AttentionLine>(R.id.attention_progress).setValues(attentionArray)
                // The average shown comes from the course status, not from the EEG samples.
                view.findViewById<TextView>(R.id.tv_attention).text = getString(R.string.average_attention_value).format(currentCourse.status.attention)
            }
            requireView().findViewById<View>(R.id.cl_share).let { view ->
                view.findViewById<CurveChart>(R.id.chart).let {
                    it.setDuration(eegData.duration())
                    it.setValue(attentionValues)
                    it.invalidate()
                }
            }
            // Placeholder shown earlier but EEG data now present: switch to the full layout, which
            // also sets the congratulation text.
            if (noData) {
                showCourseData(currentCourse)
            } else {
                showCongratulation(currentCourse)
            }
        } else {
            requireView().findViewById<AttentionLine>(R.id.attention_progress).setValues(floatArrayOf(0f))
        }
    }

    /**
     * Shows the placeholder views in cl_content and hides the chart, stats, marker, progress line
     * and share button.
     */
    private fun showNoData() {
        noData = true
        requireView().findViewById<ViewGroup>(R.id.cl_content).let { view ->
            AndroidUtils.setViewsVisible(true,
                view.findViewById(R.id.iv_nothing),
                view.findViewById(R.id.tv_tip),
                view.findViewById(R.id.bg)
            )
            AndroidUtils.setViewsVisible(false,
                view.findViewById(R.id.tv_attention),
                view.findViewById(R.id.tv_share_),
                view.findViewById(R.id.chart),
                view.findViewById(R.id.cl_learn),
                view.findViewById(R.id.cl_correct_ratio),
                view.findViewById(R.id.cl_people_ratio),
                view.findViewById(R.id.tv_congratulation),
                view.findViewById(R.id.iv_spray),
                view.findViewById(R.id.attention_progress),
                view.findViewById(R.id.sv),
                view.findViewById(R.id.tv_progress_hint)
            )
        }
    }

    /**
     * Reverses the visibility set by showNoData, then fills the congratulation, course info,
     * avatar and nickname.
     */
    private fun showCourseData(course: UnitCourse) {
        noData = false
        requireView().apply {
            requireView().findViewById<ViewGroup>(R.id.cl_content).let { view ->
                AndroidUtils.setViewsVisible(false,
                    view.findViewById(R.id.iv_nothing),
                    view.findViewById(R.id.tv_tip),
                    view.findViewById(R.id.bg)
                )
                AndroidUtils.setViewsVisible(true,
                    view.findViewById(R.id.tv_attention),
                    view.findViewById(R.id.tv_share_),
                    view.findViewById(R.id.chart),
                    view.findViewById(R.id.cl_learn),
                    view.findViewById(R.id.cl_correct_ratio),
                    view.findViewById(R.id.cl_people_ratio),
                    view.findViewById(R.id.tv_congratulation),
                    view.findViewById(R.id.iv_spray),
                    view.findViewById(R.id.attention_progress),
                    view.findViewById(R.id.sv),
                    view.findViewById(R.id.tv_progress_hint)
                )
            }
            showCongratulation(course)
        }
        // Skipped while the fragment has no context.
        context?.let { ctx ->
            requireView().findViewById<TextView>(R.id.tv_info).text = ctx.getString(R.string.learn_info).format(course.subjectName, course.courseName)
            // Avatar and nickname are only filled when the session holds user info; otherwise the
            // views keep their layout defaults.
            UserSession.instance.userInfo?.apply {
                GlideProvider.with(ctx)
                        .load(avatar)
                        .placeholder(R.drawable.avatar_default)
                        .circleCrop()
                        .into(requireView().findViewById<ImageView>(R.id.iv_avatar))
                requireView().findViewById<TextView>(R.id.tv_name).text = nickname
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showCongratulation(course: UnitCourse) {
        // Writes the text only while the course layout is showing.
        if (!noData) {
            requireView().findViewById<ConstraintLayout>(R.id.cl_content).findViewById<TextView>(R.id.tv_congratulation).text = getString(R.string.learn_done_congratulation).format(course.courseName)
        }
    }
}
