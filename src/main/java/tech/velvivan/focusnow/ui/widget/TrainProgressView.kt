/*
 * A frame layout that shows a training plan's progress: completed days out of 21 on a circular
 * progress view, plus yesterday's and the best attention score. The constructor inflates the
 * layout that every later view lookup depends on, and it sets curDay to -1. setProgressFacade is
 * the entry point. It runs a count-up animation only when the completed-day count differs from
 * curDay and the last attention is positive. It then switches between the result group and the
 * empty-state layout.
 */
package tech.velvivan.focusnow.ui.widget

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat

import tech.velvivan.focusnow.component.rolingtextview.strategy.Strategy

import app.train.chain.formatOneDecimal

import timber.log.Timber

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.rolingtextview.RollingTextView
import tech.velvivan.focusnow.train.model.TrainPlan
import tech.velvivan.focusnow.utility.SpanUtils

class TrainProgressView : FrameLayout {

    // Number of completed training days last shown; -1 until the first plan is set
    private var curDay = 0

    private inline fun safeAttachedCall(action: () -> Unit) {
        if (context != null) {
            action()
        }
    }

    private fun setEffectiveView() {
        findViewById<Group>(R.id.train_group).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_no_focus).visibility = View.GONE
    }


    /**
     * INVISIBLE keeps the group's views in the layout, holding their space while the empty-state
     * layout shows.
     */
    private fun setEmptyView() {
        findViewById<Group>(R.id.train_group).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.ll_no_focus).visibility = View.VISIBLE
    }

    /**
     * Builds the label, a full-width colon and the value to one decimal into one spanned text.
     */
    private fun setBestHisAttention(attention: Float) {

        if (context != null) {
            findViewById<TextView>(R.id.tv_attention_best).text =
                    SpanUtils()
                        .append(resources.getString(R.string.best_attention))
                        .append("：")
                        .append(formatOneDecimal(attention))
                        .setForegroundColor(ContextCompat.getColor(context, R.color.focusColor6))
                        .create()
        }

    }


    /**
     * Restricting the char order to digits makes the rolling animation step through 0–9. For
     * example, 8.46 is shown as "8.5".
     */
    private fun setYesterdayAttention(attention: Float) {

        if (context != null) {
            findViewById<RollingTextView>(R.id.tv_yesterday_attention).apply {
                animationDuration = 1000
                charStrategy = Strategy.NormalAnimation()
                addCharOrder("0123456789")
                text = String.format("%.1f", attention)
            }

        }

    }

    @SuppressLint("SetTextI18n")
    fun setProgressFacade(
        trainPlan: TrainPlan,
        dur: Long = 1000
    ) {

        if (context != null) {
            // A day count outside 0..21 is ignored, leaving every view and curDay as they were.
            if (trainPlan.completeTrainingDays in 0..21) {

                // Setting the same day count again does not replay the animation.
                if (curDay != trainPlan.completeTrainingDays) {

                    if ((trainPlan.lastAttention ?: 0f) > 0f) {

                        findViewById<RollingTextView>(R.id.tv_yesterday_attention).apply {
                            animationDuration = dur
                            addCharOrder("0123456789")
                            charStrategy = Strategy.NormalAnimation()
                            text = String.format("%.1f", trainPlan.lastAttention ?: 0f)
                        }
                        // Counts from 0 up to the completed days over dur milliseconds. Each frame
                        // writes the day text and a fraction of 21 days; for example, 7 days ends
                        // at 7/21 ≈ 0.333.
                        ValueAnimator.ofInt(0, trainPlan.completeTrainingDays).apply {
                            duration = dur
                            addUpdateListener {
                                Timber.d("ProgressDay: ${it.animatedValue}")

                                    findViewById<TextView>(R.id.tvFinishedDay).text =
                                            context.getString(
                                                R.string.train_result_tip4,
                                                (it.animatedValue as Int)
                                            )
                                findViewById<FocusProgressView>(R.id.focusCircle).setProgress(
                                    (it.animatedValue as Int) / 21f
                                )
                            }
                            start()
                        }

                    }
                }

                // Only an exact 0 selects the empty view. A null lastAttention falls through to
                // the result group and shows 0.0.
                if (trainPlan.lastAttention == 0f) {
                    setEmptyView()
                } else {
                    setEffectiveView()
                    setBestHisAttention(trainPlan.bestAttention)
                    // This sets the rolling text again with a fixed 1000 ms duration, after any
                    // dur-based set above.
                    setYesterdayAttention(trainPlan.lastAttention ?: 0f)
                }

                // Stored even when no animation ran, so the next call compares against this plan.
                curDay =  trainPlan.completeTrainingDays
            }
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflating into this view is what lets the findViewById calls in the other methods find
        // the child views.
        LayoutInflater.from(getContext())
            .inflate(R.layout.layout_train_plan, this)
        findViewById<RollingTextView>(R.id.tv_yesterday_attention).typeface =
            Typeface.createFromAsset(context.assets, "fonts/Teko.ttf")

        // -1 never equals a day count in 0..21, so the first valid plan differs from curDay.
        curDay = -1
    }
}
