/*
 * Draws a progress ring inside the view's padding: first a full circle in the track colour, then
 * an arc in the primary colour whose sweep is the fraction stored by setProgress. setProgress
 * clamps the fraction and invalidates the view, so onDraw only reads the stored value.
 */
package tech.velvivan.focusnow.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import tech.velvivan.focusnow.R

/**
 * A ring that fills clockwise from the top by a fraction 0..1 (completed days of the plan).
 */
class FocusProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The stroke width is 8 dp in pixels. Both paints share it, so the arc lies exactly over the
     * track.
     */
    private val strokeWidth = 8 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@FocusProgressView.strokeWidth
        color = ContextCompat.getColor(context, R.color.focus_progress_track)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = this@FocusProgressView.strokeWidth
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }
    private val oval = RectF()
    private var progress = 0f

    /**
     * Values outside 0..1 are clamped. For example, 1.5 draws a full ring and -0.2 draws only the
     * track.
     */
    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A stroke is centred on its path, so the oval is inset by half the stroke. Without the
        // inset, the outer half of the ring would spill past the padding edge.
        val half = strokeWidth / 2
        oval.set(
            paddingLeft + half, paddingTop + half,
            width - paddingRight - half, height - paddingBottom - half
        )
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        // A start of -90 degrees is twelve o'clock. A fraction of 0.25 sweeps 90 degrees clockwise
        // to three o'clock.
        if (progress > 0f) canvas.drawArc(oval, -90f, 360f * progress, false, progressPaint)
    }
}
