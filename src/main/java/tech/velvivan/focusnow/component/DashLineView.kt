/*
 * Draws one dashed 1dp stroke along the view's top edge or its left edge. The setters only store
 * color and direction, and onDraw reads them. onDraw rebuilds the path each time from the current
 * width or height.
 */
package tech.velvivan.focusnow.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.android.ui.DensityUtils

class DashLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val path = Path()
    // Any value other than HORIZONTAL draws a vertical line
    private var direction = 0
    private val paint = Paint()
    private var color = Color.parseColor("#457CFD")

    /**
     * The dash intervals run 6 on, 4 off, 4 on, 4 off, then repeat. The phase of 2 shifts where in
     * that pattern the line starts.
     */
    private val effects = DashPathEffect(floatArrayOf(6f, 4f, 4f, 4f), 2f)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = DensityUtils.dpToPx(1f)
        // The path is cleared so it holds only this frame's segment. For example, a horizontal
        // view 300px wide draws from (0,0) to (300,0).
        path.reset()
        if (direction == HORIZONTAL) {
            val h = 1.0f * width
            path.moveTo(0f,0f)
            path.lineTo(h, 0f)
        } else {
            val v = 1.0f * height
            path.moveTo(0f,0f)
            path.lineTo(0f,v)
        }
        paint.pathEffect = effects
        canvas?.drawPath(path,paint)
    }

    fun setColor(color: Int) {
        this.color = color
    }

    fun setDirection(direction: Int) {
        this.direction = direction
    }

    companion object {
        const val HORIZONTAL = 1

    }
}
