/*
 * Shows the outcome of a focus evaluation through four panels: a wait panel while the host
 * activity sends its request, an error panel set by the callback handed to that request, and a
 * scroll view plus next-step button once the view model emits a result. The fragment works only
 * inside FocusEvaluationActivity, whose request methods, router and evaluationData stream it uses.
 * The first emission only switches panels. Each later emission draws a five-axis radar chart, sets
 * the review text and wires navigation to the training plan.
 */
package tech.velvivan.focusnow.evaluation.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import app.rxlife.subscribe
import focus.evaluate.nav.EvaluateResultDirections
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import tech.velvivan.focusnow.component.FocusAnimationRadarChart
import tech.velvivan.focusnow.component.chart.FocusRadarChart
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity

class FocusEvaluateResultFragment : BaseFragment() {

    override fun isBackPressEnabled() = true

    private lateinit var hostActivity: FocusEvaluationActivity

    //是否第一次加载
    private var isFirst = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast throws if another activity hosts the fragment. It runs before onViewCreated,
        // so hostActivity is set when loadEvaluation first uses it.
        hostActivity = activity as FocusEvaluationActivity
    }

    override fun getLayoutId() = R.layout.focus_fragment_evaluate_result_layout

    override fun onBackPressed() {
        super.onBackPressed()
        // Finishing the host closes the whole evaluation activity instead of only popping this
        // fragment.
        hostActivity.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_try_again).setOnClickListener {
            showWaitView()
        }
        loadEvaluation()
    }

    /**
     * Shows only the wait panel, then chooses the request by isNextPlant. The lambda passed to
     * either request shows only the error panel. Success is not handled here; results arrive
     * through the evaluationData subscription.
     */
    private fun showWaitView(){
        requireView().findViewById<ScrollView>(R.id.sv_content).visibility = View.INVISIBLE

        requireView().findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.INVISIBLE

        requireView().findViewById<LinearLayout>(R.id.ll_wait_view).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.tv_next_step).visibility = View.INVISIBLE

        if (hostActivity.isNextPlant){
            hostActivity.evaluationAfterPlan {
                requireView().findViewById<ScrollView>(R.id.sv_content).visibility = View.INVISIBLE

                requireView().findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.ll_wait_view).visibility = View.INVISIBLE

                requireView().findViewById<TextView>(R.id.tv_next_step).visibility = View.INVISIBLE
            }

        }else{
            hostActivity.submitEvaluationRecord {
                requireView().findViewById<ScrollView>(R.id.sv_content).visibility = View.INVISIBLE

                requireView().findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.ll_wait_view).visibility = View.INVISIBLE

                requireView().findViewById<TextView>(R.id.tv_next_step).visibility = View.INVISIBLE
            }
        }

    }

    private fun loadEvaluation() {
        showWaitView()
        // The subscription is bound to viewLifecycleOwner. Its empty onError means stream errors
        // change nothing on screen, so the error panel comes only from the request callbacks.
        hostActivity.evaluateViewModel.evaluationData.observable()
            .subscribe(viewLifecycleOwner, onError = {}, onNext = {
                requireView().findViewById<ScrollView>(R.id.sv_content).visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.ll_net_error_view).visibility = View.INVISIBLE

                requireView().findViewById<LinearLayout>(R.id.ll_wait_view).visibility = View.INVISIBLE

                requireView().findViewById<TextView>(R.id.tv_next_step).visibility = View.VISIBLE

                val source = it.source
                val chart_list = arrayListOf(
                    source.sustainability,
                    source.convertibility,
                    source.selectivity,
                    source.distributability,
                    source.viewability)
                if (!isFirst) {
                    // The list order (sustainability, convertibility, selectivity,
                    // distributability, viewability) must match the title order in drawRadarChart,
                    // since the two are paired by index.
                    bindResultView(chart_list, it.review)
                }
                isFirst = false
            })
    }

    private fun bindResultView(
        list: ArrayList<Int>,
        desc: String
    ) {
        drawRadarChart(list)
        requireView().findViewById<TextView>(R.id.tv_next_step).setOnClickListener {
            findNavController().navigate(
                EvaluateResultDirections.toEvaluateTrainPlan()
            )
        }
        requireView().findViewById<TextView>(R.id.tv_evaluate_result_desc).text = desc
        hostActivity.initRouter(this)
        // This sets the same retry action as onViewCreated, so a retry repeats the request chosen
        // by isNextPlant.
        requireView().findViewById<TextView>(R.id.tv_try_again).setOnClickListener {
            showWaitView()
        }

    }

    private fun drawRadarChart(list: ArrayList<Int>) {
        Log.i("qmw", "chart_list:" + list)
        val titles = arrayListOf(
            getString(R.string.continuative),
            getString(R.string.convertive),
            getString(R.string.selective),
            getString(R.string.distributive),
            getString(R.string.observative))
        var entrySet = ArrayList<FocusRadarChart.RadarEntry>()
        // Each value is looked up against titles by index, so a list with more than five values
        // would throw. The five-value list from loadEvaluation gives exactly five entries. Scores
        // become doubles, so 80 becomes 80.0.
        list.indices.forEach { index ->
            entrySet.add(
                FocusRadarChart.RadarEntry(
                    titles[index],
                    list[index] * 1.0
                )
            )

        }

        // The chart receives a single data set in one fixed colour, which replaces whatever it
        // showed before.
        requireView().findViewById<FocusAnimationRadarChart>(R.id.rc_evaluate_result_chart)
            .setDataSet(arrayListOf(FocusRadarChart.RadarDataSet(entrySet, Color.parseColor("#4DC591"))))

    }

}
