package tech.velvivan.focusnow.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.IntRange
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import tech.velvivan.focusnow.R

/**
 * The "start training" bar of the daily plan: a rounded button whose fill shows how many of the
 * four daily tasks are done (0..4), with a label for the next step. While not selected (the plan
 * screen unselects it once all of today's tasks are done) it is drawn dimmed.
 */
class DailyTrainProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val trackColor = ContextCompat.getColor(context, R.color.daily_train_track)
    private val fillColor = ContextCompat.getColor(context, R.color.daily_train_fill)
    private var progress = 0

    init {
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.daily_train_text))
        textSize = 16f
        isClickable = true
        setProgress(0)
    }

    /** 0 = nothing started, 1..3 = that many tasks done, 4 = all done. */
    fun setProgress(@IntRange(from = 0, to = 4) progress: Int) {
        this.progress = progress.coerceIn(0, TASK_COUNT)
        text = if (this.progress >= TASK_COUNT) {
            context.getString(R.string.daily_train_done)
        } else {
            context.getString(R.string.daily_train_next, this.progress + 1, TASK_COUNT)
        }
        invalidate()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        alpha = if (selected) 1f else 0.6f
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.color = trackColor
        canvas.drawRoundRect(rect, radius, radius, paint)
        if (progress > 0) {
            rect.right = width * progress / TASK_COUNT.toFloat()
            paint.color = fillColor
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
        super.onDraw(canvas)
    }

    companion object {
        private const val TASK_COUNT = 4
    }
}
