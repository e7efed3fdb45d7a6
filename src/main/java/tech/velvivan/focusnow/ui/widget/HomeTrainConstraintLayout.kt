/*
 * Holds one of four display states for the home training panel and, when the changeState extension
 * is called with a container, shows or hides that container's task, completion and obtain-task
 * sections to match. changeState reads only the stored state, so setState must run first for a new
 * layout to appear. After inflation, the headband status view gets a debounced click listener that
 * calls onHeadbandIconClick and logs an analytics event tagged with the headband status. Attaching
 * to a window logs a show event in the same way.
 */
package tech.velvivan.focusnow.ui.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.annotation.IntDef
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import tech.velvivan.focusnow.R
import app.common2.getString as getResString
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity
import app.reward.analytics.trackAction
import app.reward.analytics.trackActionWithParams
import tech.velvivan.focusnow.train.home.IHomeShowState
import app.train.chain.ChainCaseUtils.dialogRepo

class HomeTrainConstraintLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IHomeShowState {
  /**
   * State codes passed to setState and read by changeState; STATE_NORMAL has no branch there, so
   * it leaves the container untouched.
   */
  companion object {
    const val STATE_NORMAL = 0
    const val STATE_TRAINING = 1
    const val STATE_COMPLETE = 2
    const val STATE_OBTAIN_TASK = 3
  }

  @IntDef(STATE_NORMAL, STATE_TRAINING, STATE_COMPLETE, STATE_OBTAIN_TASK)
  @Retention(AnnotationRetention.SOURCE)
  internal annotation class HomeState

  /**
   * Starts as STATE_NORMAL, so changeState does nothing until setState picks another state.
   */
  @HomeState
  private var curState: Int = STATE_NORMAL
  /**
   * Invoked by the debounced listener on the headband status view; while null, a click only logs
   * analytics.
   */
  var onHeadbandIconClick : (() -> Unit)? = null

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    triggerUmengAnalytics("headbandIcon_show")
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    // Set here because the status view is one of the inflated children; clicks closer than 1000 ms
    // to the last handled one are dropped.
    findViewById<HeadbandStatusView>(R.id.iv_headband_status).setOnClickListener(DebouncedClickListener(1000, this))
  }

  // Ignores clicks that arrive within [interval] ms of the last handled one.
  private class DebouncedClickListener(
    private val interval: Long,
    private val layout: HomeTrainConstraintLayout,
  ) : OnClickListener {
    /**
     * Starts at zero, so the first click always passes. Ignored clicks do not update it: with
     * clicks at t=5000, 5800 and 6001, the one at 5800 is dropped (800 ≤ 1000) and the one at 6001
     * is handled (1001 > 1000).
     */
    private var lastClickTime : Long = 0L

    override fun onClick(view: View?) {
      val currentTime = System.currentTimeMillis()
      if (currentTime - lastClickTime > interval) {
        lastClickTime = currentTime
        // The callback runs before the analytics event, and a dropped click skips both.
        layout.onHeadbandIconClick?.invoke()
        layout.triggerUmengAnalytics("headbandIcon_click")
      }
    }
  }

  /**
   * Only records the state; nothing on screen changes until changeState is called.
   */
  override fun setState(@HomeState newState: Int) {
    if (curState == newState) {
      return
    }
    curState = newState
  }

  /**
   * Declared as an extension on IHomeShowState, so callers need that receiver in scope. In every
   * branch, a container that is not a ConstraintLayout is ignored.
   */
  override fun IHomeShowState.changeState(container: View?) {
    val view = if (container is ConstraintLayout) container else null
    when (curState) {
      STATE_COMPLETE -> {
        val view2 = if (container is ConstraintLayout) container else null
        view2?.let {
          it.findViewById<View>(R.id.ll_train_task).visibility = View.VISIBLE
          it.findViewById<View>(R.id.ll_train_task_complete).visibility = View.VISIBLE
          it.findViewById<ConstraintLayout>(R.id.cs_train_summary).visibility = View.VISIBLE
          it.findViewById<ConstraintLayout>(R.id.cs_complete).visibility = View.VISIBLE
          it.findViewById<ConstraintLayout>(R.id.cs_obtain_task).visibility = View.GONE
          // The listener is replaced on each call. A click logs the action and then opens
          // FocusEvaluationActivity with isNextPlant set to true.
          it.findViewById<Button>(R.id.btn_new_train).setOnClickListener { _ ->
            it.context?.trackAction("fn2.5_index_starNewTraining")
            it.context?.let { context ->
              val intent = Intent(context, FocusEvaluationActivity::class.java)
              intent.putExtras(bundleOf("isNextPlant" to true))
              context.startActivity(intent)
            }
          }
        }
      }
      STATE_TRAINING -> {
        view?.let { view ->
          view.findViewById<View>(R.id.cs_obtain_task).visibility = View.GONE
          view.findViewById<View>(R.id.ll_train_task_complete).visibility = View.GONE
          view.findViewById<View>(R.id.ll_train_task).visibility = View.VISIBLE
          // Each of the four completion flags is read from dialogRepo for its training type on
          // every call.
          view.findViewById<TrainTaskView>(R.id.train_task).isFirstCompleted =
            dialogRepo.getTaskDone(TrainPlanRepository.TrainType.Meditation)
          view.findViewById<TrainTaskView>(R.id.train_task).isSecondCompleted =
            dialogRepo.getTaskDone(TrainPlanRepository.TrainType.NeuralFeedback)
          view.findViewById<TrainTaskView>(R.id.train_task).isThirdCompleted =
            dialogRepo.getTaskDone(TrainPlanRepository.TrainType.Attention)
          view.findViewById<TrainTaskView>(R.id.train_task).isFourthCompleted =
            dialogRepo.getTaskDone(TrainPlanRepository.TrainType.Homework)

          // With no train plan, the count text, the list mode and the title keep their previous
          // values.
          dialogRepo.trainPlan?.let { plan ->
            view.findViewById<AppCompatTextView>(R.id.tv_today_task_finished_number)
              .text = String.format(getResString(R.string.total_finished_account), plan.completeTrainingNumToday)
            // A plan with null items calls weekPlanCompleted and hides the count with isInvisible,
            // which keeps its space in the layout.
            if (dialogRepo.trainPlan?.items == null) {
              view.findViewById<TrainTaskView>(R.id.train_task).weekPlanCompleted()
              view.findViewById<AppCompatTextView>(R.id.tv_today_task_finished_number)
                .isInvisible = true
            } else {
              view.findViewById<TrainTaskView>(R.id.train_task).showTaskList()
              view.findViewById<AppCompatTextView>(R.id.tv_today_task_finished_number)
                .isVisible = true
            }
            view.findViewById<TrainTaskView>(R.id.train_task).setTrainTaskTitle(
              plan)
          }
        }
      }
      STATE_OBTAIN_TASK -> {
        val view2 = if (container is ConstraintLayout) container else null
        view2?.let {
          it.findViewById<View>(R.id.ll_train_task).visibility = View.GONE
          it.findViewById<ConstraintLayout>(R.id.cs_obtain_task).visibility = View.VISIBLE
          it.findViewById<View>(R.id.ll_train_task_complete).visibility = View.GONE
        }
      }
    }
  }

  /**
   * Reads the status from the headband view at call time, so each event records the status at that
   * attach or click.
   */
  private fun triggerUmengAnalytics(key: String) {
    val params = mapOf("headband_status" to findViewById<HeadbandStatusView>(R.id.iv_headband_status).statusForAnalytics.toString())
    context.trackActionWithParams(key, params)
  }
}
