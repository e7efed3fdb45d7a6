/*
 * A compound view that shows up to four training tasks from the layout focus_ui_train_today_task
 * and lets only the next unfinished task start. The number of finished tasks is recounted on every
 * click from the plan held by TrainPlanRepository, which is resolved lazily from Koin. A click
 * runs the action supplied through setAction, or shows a toast if earlier tasks are still open.
 * Callers drive the look separately: the four isXxxCompleted flags restyle each card,
 * setTrainTaskTitle fills names and durations, setProgress feeds the progress view, and
 * showTaskList or weekPlanCompleted switch between the task list and the completed panel.
 */
package tech.velvivan.focusnow.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import org.koin.core.context.GlobalContext

import app.android.ui.AndroidUtils

import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.train.model.TrainPlan
import app.common2.formatMinutes
import app.event.ui.ActionHolder as IOnNextActionClick

class TrainTaskView : FrameLayout, IOnNextActionClick {
    /**
     * Assigning any of these four flags restyles its card at once through setStatusView. The
     * setter does not run for the initial false value, so until the first assignment a card keeps
     * the look defined in the layout.
     */
    var isFirstCompleted: Boolean = false
        set(value) {
            field = value
            setStatusView(sequence = 1, isCompleted = field)
        }
    var isSecondCompleted: Boolean = false
        set(value) {
            field = value
            setStatusView(2, isCompleted = field)
        }
    var isThirdCompleted: Boolean = false
        set(value) {
            field = value
            setStatusView(3, isCompleted = field)
        }
    var isFourthCompleted: Boolean = false
        set(value) {
            field = value
            setStatusView(4, isCompleted = field)
        }

    /**
     * 点击任务执行的行为
     */
    private var nextAction: (() -> Unit)? = null

    @ColorInt
    private val colorWhite: Int
    /**
     * Indexes 0 to 3 hold the accent colours of tasks 1 to 4, in that order. setStatusView reads
     * them by fixed index, so every constructor must add all four entries in this exact order.
     */
    private val colorList = ArrayList<Int>()

    /**
     * Resolved from Koin's global context the first time finishCount is read, so Koin must already
     * be started before the first task click.
     */
    private val trainPlan: TrainPlanRepository by lazy { GlobalContext.get().get<TrainPlanRepository>() }

    constructor(context: Context) : super(context) {
        colorList.add(
            ContextCompat.getColor(context, R.color.colorMeditation)
        ) // 禅定  R.drawable.focus_bg_home_traintask_8f99ff_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorAttention)
        ) // 定念  R.drawable.focus_bg_home_traintask_172b88_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorNeural)
        ) // 开智  R.drawable.focus_bg_home_traintask_f9ad6c_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorHomeWork)
        ) // 作业  R.drawable.focus_bg_home_traintask_ff7747_shape
        // The white colour is read through FocusApp's application context, not through the context
        // passed to this view.
        colorWhite = ContextCompat.getColor(FocusApp.getAppContext(), R.color.white)
        // Must run after colorList and colorWhite are filled. The setters call findViewById, so
        // they only reach the task views after this inflation.
        inflateRootView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        colorList.add(
            ContextCompat.getColor(context, R.color.colorMeditation)
        ) // 禅定  R.drawable.focus_bg_home_traintask_8f99ff_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorAttention)
        ) // 定念  R.drawable.focus_bg_home_traintask_172b88_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorNeural)
        ) // 开智  R.drawable.focus_bg_home_traintask_f9ad6c_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorHomeWork)
        ) // 作业  R.drawable.focus_bg_home_traintask_ff7747_shape
        colorWhite = ContextCompat.getColor(FocusApp.getAppContext(), R.color.white)
        inflateRootView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        colorList.add(
            ContextCompat.getColor(context, R.color.colorMeditation)
        ) // 禅定  R.drawable.focus_bg_home_traintask_8f99ff_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorAttention)
        ) // 定念  R.drawable.focus_bg_home_traintask_172b88_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorNeural)
        ) // 开智  R.drawable.focus_bg_home_traintask_f9ad6c_shape
        colorList.add(
            ContextCompat.getColor(context, R.color.colorHomeWork)
        ) // 作业  R.drawable.focus_bg_home_traintask_ff7747_shape
        colorWhite = ContextCompat.getColor(FocusApp.getAppContext(), R.color.white)
        inflateRootView(context)
    }

    @SuppressLint("SetTextI18n")
    private fun inflateRootView(context: Context) {
        // Inflating with this view as the root attaches the layout's views as children. Every
        // later findViewById in this class depends on that.
        inflate(context, R.layout.focus_ui_train_today_task, this)
        findViewById<ConstraintLayout>(R.id.cs_task_1th)
            .setOnClickListener(::onFirstTaskClick)
        findViewById<ConstraintLayout>(R.id.cs_task_2th)
            .setOnClickListener(::onSecondTaskClick)
        findViewById<ConstraintLayout>(R.id.cs_task_3th)
            .setOnClickListener(::onThirdTaskClick)
        findViewById<ConstraintLayout>(R.id.cs_task_4th)
            .setOnClickListener(::onFourthTaskClick)
    }

    private fun onFirstTaskClick(view: View) {
        // The first task starts only when nothing is finished. Once any task is finished, clicking
        // it does nothing, and no toast is shown.
        if (finishCount == 0) nextAction?.invoke()
    }

    private fun onSecondTaskClick(view: View) {
        // Each card follows the same gate: task N runs the action only when finishCount equals N -
        // 1. It shows the toast while fewer tasks are finished and stays silent when more are. For
        // example, with finishCount 1, card 2 starts, card 3 or 4 shows the toast, and card 1 does
        // nothing.
        when (finishCount) {
            0 -> showToast()
            1 -> nextAction?.invoke()
        }
    }

    private fun onThirdTaskClick(view: View) {
        when (finishCount) {
            0, 1 -> showToast()
            2 -> nextAction?.invoke()
        }
    }

    private fun onFourthTaskClick(view: View) {
        when (finishCount) {
            0, 1, 2 -> showToast()
            3 -> nextAction?.invoke()
        }
    }

    fun showToast() {
        // Skips the toast when the view is detached, so a click that arrives after the view has
        // left the window does not show one.
        if (!isAttachedToWindow) return
        val string = context.getString(R.string.train_start_action_tips1)
        AndroidUtils.showToast(context, string)
    }

    /**
     * 0 -> 全部没开始
     * 1 -> 禅定已完成, 开启任务2：定念
     * 2 -> 定念已完成, 开启任务3：开智
     * 3 -> 开智已完成, 开启任务4：作业
     * 4 -> 作业已完成
     */
    val finishCount: Int
        get() {
            // Recomputed on every read by counting the current plan's items whose status is 2; the
            // order of the items does not matter. A missing plan or a missing item list gives 0.
            // For example, items with statuses 2, 2, 1, 0 give 2, which opens task 3.
            var finishCount = 0
            val iterator = trainPlan.trainPlan?.items?.iterator()
            if (iterator != null) {
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    if (next.status == 2) {
                        finishCount++
                    }
                }
            }
            return finishCount
        }

    private fun setStatusView(
        sequence: Int,
        isCompleted: Boolean = false
    ) {
        // Each branch swaps the same two styles on its card. When completed, the card gets the
        // white rounded background and its title, the TekoTextView and the duration text take the
        // task's accent colour. When not completed, the card gets its coloured background and
        // white text. A sequence outside 1 to 4 matches no branch and changes nothing.
        when (sequence) {
            1 -> {
                if (isCompleted) {
                    findViewById<ConstraintLayout>(R.id.cs_task_1th)
                        .setBackgroundResource(R.drawable.focus_bg_round_white_corner_20dp_shape)
                    findViewById<TextView>(R.id.tv_title_1th).setTextColor(colorList[0])
                    findViewById<TekoTextView>(R.id.ttk_1).setTextColor(colorList[0])
                    findViewById<TextView>(R.id.tv_total_1th_dur).setTextColor(colorList[0])
                } else { // rest status
                    findViewById<ConstraintLayout>(R.id.cs_task_1th)
                        .setBackgroundResource(R.drawable.focus_bg_home_traintask_8f99ff_shape)
                    findViewById<TextView>(R.id.tv_title_1th).setTextColor(colorWhite)
                    findViewById<TekoTextView>(R.id.ttk_1).setTextColor(colorWhite)
                    findViewById<TextView>(R.id.tv_total_1th_dur).setTextColor(colorWhite)
                }
            }
            2 -> {
                if (isCompleted) {
                    findViewById<ConstraintLayout>(R.id.cs_task_2th)
                        .setBackgroundResource(R.drawable.focus_bg_round_white_corner_20dp_shape)
                    findViewById<TextView>(R.id.tv_title_2th).setTextColor(colorList[1])
                    findViewById<TekoTextView>(R.id.ttk_2).setTextColor(colorList[1])
                    findViewById<TextView>(R.id.tv_total_2th_dur).setTextColor(colorList[1])
                } else {
                    findViewById<ConstraintLayout>(R.id.cs_task_2th)
                        .setBackgroundResource(R.drawable.focus_bg_home_traintask_172b88_shape)
                    findViewById<TextView>(R.id.tv_title_2th).setTextColor(colorWhite)
                    findViewById<TekoTextView>(R.id.ttk_2).setTextColor(colorWhite)
                    findViewById<TextView>(R.id.tv_total_2th_dur).setTextColor(colorWhite)
                }
            }
            3 -> {
                if (isCompleted) {
                    findViewById<ConstraintLayout>(R.id.cs_task_3th)
                        .setBackgroundResource(R.drawable.focus_bg_round_white_corner_20dp_shape)
                    findViewById<TextView>(R.id.tv_title_3th).setTextColor(colorList[2])
                    findViewById<TekoTextView>(R.id.ttk_3).setTextColor(colorList[2])
                    findViewById<TextView>(R.id.tv_total_3th_dur).setTextColor(colorList[2])
                } else {
                    findViewById<ConstraintLayout>(R.id.cs_task_3th)
                        .setBackgroundResource(R.drawable.focus_bg_home_traintask_f9ad6c_shape)
                    findViewById<TextView>(R.id.tv_title_3th).setTextColor(colorWhite)
                    findViewById<TekoTextView>(R.id.ttk_3).setTextColor(colorWhite)
                    findViewById<TextView>(R.id.tv_total_3th_dur).setTextColor(colorWhite)
                }
            }
            4 -> {
                if (isCompleted) {
                    findViewById<ConstraintLayout>(R.id.cs_task_4th)
                        .setBackgroundResource(R.drawable.focus_bg_round_white_corner_20dp_shape)
                    findViewById<TextView>(R.id.tv_title_4th).setTextColor(colorList[3])
                    findViewById<TekoTextView>(R.id.ttk_4).setTextColor(colorList[3])
                    findViewById<TextView>(R.id.tv_total_4th_dur).setTextColor(colorList[3])
                } else {
                    findViewById<ConstraintLayout>(R.id.cs_task_4th)
                        .setBackgroundResource(R.drawable.focus_bg_home_traintask_ff7747_shape)
                    findViewById<TextView>(R.id.tv_title_4th).setTextColor(colorWhite)
                    findViewById<TekoTextView>(R.id.ttk_4).setTextColor(colorWhite)
                    findViewById<TextView>(R.id.tv_total_4th_dur).setTextColor(colorWhite)
                }
            }
        }
    }

    fun showTaskList() {
        // Shows the four task cards and the progress view and hides the completed panel.
        // weekPlanCompleted sets the same six views to the opposite state.
        findViewById<ConstraintLayout>(R.id.cs_task_1th).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.cs_task_2th).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.cs_task_3th).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.cs_task_4th).visibility = VISIBLE
        findViewById<LinearLayout>(R.id.plan_completed).visibility = GONE
        findViewById<DailyTrainProgressView>(R.id.tv_training_ent).visibility = VISIBLE
    }

    fun weekPlanCompleted() {
        findViewById<ConstraintLayout>(R.id.cs_task_1th).visibility = GONE
        findViewById<ConstraintLayout>(R.id.cs_task_2th).visibility = GONE
        findViewById<ConstraintLayout>(R.id.cs_task_3th).visibility = GONE
        findViewById<ConstraintLayout>(R.id.cs_task_4th).visibility = GONE
        findViewById<LinearLayout>(R.id.plan_completed).visibility = VISIBLE
        findViewById<DailyTrainProgressView>(R.id.tv_training_ent).visibility = GONE
    }

    /**
     * Each call replaces the previously stored action. The action only runs from a card click that
     * passes the finishCount gate.
     */
    override fun setAction(action: (() -> Unit)) {
        nextAction = action
    }

    /**
     * 0 -> 全部没开始
     * 1 -> 禅定已完成, 开启任务2：定念
     * 2 -> 定念已完成, 开启任务3：开智
     * 3 -> 开智已完成, 开启任务4：作业
     * 4 -> 作业已完成
     */
    fun setProgress(
        @IntRange(from = 0, to = 4) progress: Int
    ) {
        // Only forwards the value to DailyTrainProgressView. The IntRange annotation is checked by
        // lint, not at run time, so nothing here clamps the value.
        findViewById<DailyTrainProgressView>(R.id.tv_training_ent).setProgress(progress)
    }

    /**
     * Uses the plan passed in, not the repository's plan, even though the parameter has the same
     * name as the property. A null plan or null item list changes nothing.
     */
    fun setTrainTaskTitle(trainPlan: TrainPlan?) {
        trainPlan?.items?.let {
            // Only the first four items are shown. Any slot without a matching item keeps its
            // earlier text; for example, a two-item list leaves cards 3 and 4 as they were. Items
            // beyond the fourth are ignored.
            it.getOrNull(0)?.let { item1 ->
                findViewById<TextView>(R.id.tv_title_1th).text = item1.name
                findViewById<TextView>(R.id.tv_total_1th_dur).text =
                    formatMinutes(minutes = item1.totalDuration)
            }

            it.getOrNull(1)?.let { item2 ->
                findViewById<TextView>(R.id.tv_title_2th).text = item2.name
                findViewById<TextView>(R.id.tv_total_2th_dur).text =
                    formatMinutes(minutes = item2.totalDuration)
            }

            it.getOrNull(2)?.let { item3 ->
                findViewById<TextView>(R.id.tv_title_3th).text = item3.name
                findViewById<TextView>(R.id.tv_total_3th_dur).text =
                    formatMinutes(minutes = item3.totalDuration)
            }

            it.getOrNull(3)?.let { item4 ->
                findViewById<TextView>(R.id.tv_title_4th).text = item4.name
                findViewById<TextView>(R.id.tv_total_4th_dur).text =
                    formatMinutes(minutes = item4.totalDuration)
            }
        }
    }
}
