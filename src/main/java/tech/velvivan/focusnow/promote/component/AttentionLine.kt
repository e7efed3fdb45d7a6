package tech.velvivan.focusnow.promote.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The attention bar under the course curve: the course's attention values laid side by side along
 * the width, each slice coloured by its level (below 35 low, below 65 medium, else high), so the
 * spray handle dragged over it points at a moment of the course.
 */
class AttentionLine @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var values = FloatArray(0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    fun setValues(values: FloatArray) {
        this.values = values
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.isEmpty() || width == 0) return
        val slice = width.toFloat() / values.size
        values.forEachIndexed { i, value ->
            paint.color = when {
                value < 35f -> COLOR_LOW
                value < 65f -> COLOR_MEDIUM
                else -> COLOR_HIGH
            }
            canvas.drawRect(i * slice, 0f, (i + 1) * slice, height.toFloat(), paint)
        }
    }

    private companion object {
        val COLOR_LOW = Color.parseColor("#FFB0B8C8")
        val COLOR_MEDIUM = Color.parseColor("#FFFFC24D")
        val COLOR_HIGH = Color.parseColor("#FF3FC28A")
    }
}
