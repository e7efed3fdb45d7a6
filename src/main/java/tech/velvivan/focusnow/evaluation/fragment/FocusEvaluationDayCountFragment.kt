/*
 * Shows four day-count options for the focus evaluation flow and, as soon as the view is built,
 * asks TrainPlanRepository for a training plan for the preselected option inside lifecycleScope.
 * onCreate must run first because it resolves the host FocusEvaluationActivity and fills dataList,
 * both read by initView. The list highlights the row at selectedDayCountType, and tapping a row
 * moves that index and redraws the list.
 */
package tech.velvivan.focusnow.evaluation.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import app.android.ui.showToast
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import app.media.player.ErrorHandler
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity
import app.recycler.ItemAdapter
import app.recycler.setItemClickListener

class FocusEvaluationDayCountFragment : BaseFragment() {

  override fun getLayoutId(): Int = R.layout.focus_fragment_evaluate_day_count_layout

  private lateinit var hostActivity: FocusEvaluationActivity

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The cast throws ClassCastException under any other host activity, and every later use of
    // hostActivity relies on it.
    hostActivity = activity as FocusEvaluationActivity

    // Row order pairs with days: row i stands for days[i], so the four tips map to 4, 5, 6 and 7
    // days.
    dataList = arrayListOf(
        resources.getString(R.string.focus_train_tip23),
        resources.getString(R.string.focus_train_tip24),
        resources.getString(R.string.focus_train_tip25),
        resources.getString(R.string.focus_train_tip26),
    )
  }

  override fun onBackPressed() {
    super.onBackPressed()
    // Backing out of this step closes the whole host activity instead of returning to an earlier
    // step.
    hostActivity.finish()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initView()
  }

  private lateinit var dataList: ArrayList<String>
  private lateinit var nextButton: TextView
  override fun isBackPressEnabled() = true

  /**
   * Indexed by selectedDayCountType; with the default index 1 the value is 5.
   */
  private val days: Array<Int> by lazy { arrayOf(4, 5, 6, 7) }

  private val trainPlanRepository: TrainPlanRepository by inject(mode = LazyThreadSafetyMode.NONE)

  private fun initView() {
    requireView().findViewById<View>(R.id.cl_container).visibility = View.GONE

    // The button belongs to the activity layout, not this fragment's view, so it is looked up
    // through requireActivity().
    nextButton = requireActivity().findViewById<View>(R.id.tvHelp) as TextView
    nextButton.isEnabled = true

    // The plan is generated right away for the preselected day count.
    val day = days[selectedDayCountType]
    // The finally block calls resetActivity on success, on failure and on cancellation alike.
    showLoading()
    lifecycleScope.launch {
      try {
        // With the default selection this requests a 5-day plan; day is read before launch, so
        // later taps on the list do not change the request.
        trainPlanRepository.generateTrainPlan(day, hostActivity.isNextPlant)
        activity?.finish()
      } catch (it: Throwable) {
        // A toast appears only when ErrorHandler.handleError returns false for the error.
        if (!ErrorHandler.handleError(it)) {
          activity?.showToast(getString(R.string.fetch_train_plan_error))
        }
      } finally {
        resetActivity()
      }
    }

    requireView().findViewById<RecyclerView>(R.id.rv_evaluate_day_count_list).layoutManager = LinearLayoutManager(activity)
    requireView().findViewById<RecyclerView>(R.id.rv_evaluate_day_count_list).adapter =
        ItemAdapter<String>(R.layout.focus_evaluate_duration_item_layout) { holder, it -> with(holder) {
          containerView!!.findViewById<TextView>(R.id.tv_evaluate_item).text = it
          // notifyDataSetChanged rebinds every row, so only the row at selectedDayCountType gets
          // focusColor6.
          if (adapterPosition == selectedDayCountType) {
            containerView!!.findViewById<TextView>(R.id.tv_evaluate_item)
                .setTextColor(ContextCompat.getColor(FocusApp.context, R.color.focusColor6))
          } else {
            containerView!!.findViewById<TextView>(R.id.tv_evaluate_item)
                .setTextColor(ContextCompat.getColor(FocusApp.context, R.color.colorTextPrimary))
          }
        } }.setOnCreate { holder, _ -> with(holder) {
          setItemClickListener(this, containerView.findViewById(R.id.tv_evaluate_item)) {
            // Tapping the row that is already selected skips the full redraw.
            if (selectedDayCountType != adapterPosition) {
              selectedDayCountType = adapterPosition
              adapter.notifyDataSetChanged()
            }
          }
        } }.apply { submitList(dataList) }
  }

  /**
   * Set when the fragment is constructed, so it already holds 1 when initView reads it, despite
   * being declared later.
   */
  private var selectedDayCountType = 1
}
