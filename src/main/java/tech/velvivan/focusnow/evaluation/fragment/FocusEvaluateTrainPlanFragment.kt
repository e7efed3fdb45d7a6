/*
 * Shows an evaluation's training plan: once the host activity's view model yields its first
 * evaluation result, the fragment fills in a day-count heading, wires the next-step button and
 * draws a radar chart comparing source and target scores. The host must be a
 * FocusEvaluationActivity, captured in onCreate, because the back handler, the view model and the
 * router call all go through it. Data flows from the view model in initData, through initView, to
 * initChartView.
 */
package tech.velvivan.focusnow.evaluation.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import app.base.BaseFragment
import app.rxlife.subscribe
import focus.evaluate.nav.EvaluateTrainPlanDirections
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusAnimationRadarChart
import tech.velvivan.focusnow.component.chart.FocusRadarChart
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity
import tech.velvivan.focusnow.utility.SpanUtils

class FocusEvaluateTrainPlanFragment : BaseFragment() {

    private lateinit var hostActivity: FocusEvaluationActivity

    override fun getLayoutId(): Int = R.layout.focus_fragment_evaluate_plan_layout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The unchecked cast throws ClassCastException if this fragment is attached to any other
        // activity type.
        hostActivity = activity as FocusEvaluationActivity
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back finishes the whole host activity after the base handling runs.
        hostActivity.finish()
    }

    override fun isBackPressEnabled() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    private fun initData() {
        // firstOrError takes only the first emitted value, so later updates do not redraw the
        // chart; a stream that completes without emitting reaches onError instead.
        hostActivity.evaluateViewModel.evaluationData.observable().firstOrError().subscribe(
            viewLifecycleOwner,
            // Errors are ignored
            onError = { },
        ) { data ->
            val source = data.source
            val target = data.target
            // The five scores must stay in this order, because initChartView pairs each index with
            // the label at the same index: for example, element 2 (selectivity) gets the selective
            // label.
            initView(
                arrayListOf(source.sustainability, source.convertibility, source.selectivity, source.distributability, source.viewability),
                arrayListOf(target.sustainability, target.convertibility, target.selectivity, target.distributability, target.viewability)
            )
        }
    }

    private fun initView(source: ArrayList<Int>, target: ArrayList<Int>) {
        requireView().findViewById<AppCompatTextView>(R.id.tv_next_step).setOnClickListener {
            findNavController().navigate(
                EvaluateTrainPlanDirections.toEvaluationDayCount()
            )
        }

        val dayCountTypeface = Typeface.createFromAsset(requireContext().assets, "fonts/Teko.ttf")
        // The literal 21 is drawn with the Teko asset font, the training color and a 50dp size,
        // then followed by the hint string in the view's default style.
        val spannableString = SpanUtils()
                .append("21")
                .setTypeface(dayCountTypeface)
                .setForegroundColor(ContextCompat.getColor(requireContext(), R.color.colorTraining))
                .setFontSize(50, true)
                .append(getString(R.string.train_day_of_week_hint))
                .create()
        requireView().findViewById<TextView>(R.id.tv_evaluate_plan_day_count).text = spannableString

        initChartView(source, target)

        // Called only after data arrives and the views are set up.
        hostActivity.initRouter(this)
    }

    private fun initChartView(source: ArrayList<Int>, target: ArrayList<Int>) {
        val labels = arrayListOf(
                getString(R.string.continuative),
                getString(R.string.convertive),
                getString(R.string.selective),
                getString(R.string.distributive),
                getString(R.string.observative)
        )

        val sourceEntries = ArrayList<FocusRadarChart.RadarEntry>()
        // Indexing labels by i assumes at most five scores, otherwise it throws
        // IndexOutOfBoundsException; multiplying by 1.0 turns an Int score such as 7 into 7.0.
        for (i in 0 until source.size) {
            sourceEntries.add(FocusRadarChart.RadarEntry(labels[i], source[i] * 1.0))
        }
        val targetEntries = ArrayList<FocusRadarChart.RadarEntry>()
        for (i in 0 until target.size) {
            targetEntries.add(FocusRadarChart.RadarEntry(labels[i], target[i] * 1.0))
        }

        val radarChart = requireView().findViewById<FocusAnimationRadarChart>(R.id.rc_evaluate_result_chart)
        // Source is drawn first and target second, each with its own fixed color.
        radarChart.setDataSet(
                arrayListOf(
                        FocusRadarChart.RadarDataSet(
                                sourceEntries,
                                Color.parseColor("#F75E36")
                        ),
                        FocusRadarChart.RadarDataSet(
                                targetEntries,
                                Color.parseColor("#4DC591")
                        ),
                )
        )
    }
}
