/*
 * Opening screen of the evaluation flow. Its start button stays disabled until the host activity's
 * view model holds a non-empty question list, and tapping it navigates to the lean-duration step.
 */
package tech.velvivan.focusnow.evaluation.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity
import focus.evaluate.nav.StartEvaluateDirections
import app.rxlife.subscribe

class FocusStartEvaluateFragment : BaseFragment() {

  override fun getLayoutId(): Int = R.layout.focus_fragment_start_evaluate
  private val hostActivity by lazy { activity as FocusEvaluationActivity }

  override fun onBackPressed() {
    super.onBackPressed()
    // Back on this screen finishes the host activity, ending the flow.
    hostActivity.finish()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Bound to viewLifecycleOwner, so updates stop with the view, and a re-created view
    // re-evaluates the button from the current list.
    hostActivity.evaluateViewModel.questions.observable().subscribe(viewLifecycleOwner) {
      requireView().findViewById<TextView>(R.id.tv_start_evaluate).isEnabled = it.isNotEmpty()
    }
    requireView().findViewById<TextView>(R.id.tv_start_evaluate).setOnClickListener {
      findNavController().navigate(StartEvaluateDirections.toEvaluateLeanDuration())
    }
    hostActivity.initRouter(this)
  }

  override fun isBackPressEnabled() = true
}
