/*
 * Shows an attention value from 0 to 100 as a half-circle gauge drawn over an inflated layout with
 * a background image and a pointer. Setting attention picks a band (below 35, below 65, the rest),
 * swaps the background, tints and rotates the pointer, then invalidates so onDrawForeground
 * redraws the coloured arc and the value label. The lazy colours, paints and arc bounds are built
 * on first use; for the arc bounds that is the first draw with a positive size.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.R

class DashBoard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var attention: Float = 0f
        set(value) {
            field = value

            val color: Int
            val dashBoard: Int
            when {
                value < 35 -> {
                    dashBoard = R.drawable.dashboard_blue
                    color = colors[0]
                }
                value < 65 -> {
                    dashBoard = R.drawable.dashboard_yellow
                    color = colors[1]
                }
                else -> {
                    dashBoard = R.drawable.dashboard_red
                    color = colors[2]
                }
            }
            findViewById<ImageView>(R.id.iv_bg).setImageResource(dashBoard)
            // A single empty state set matches every state, so the pointer shows the band colour
            // in all states.
            findViewById<ImageView>(R.id.iv_pointer).imageTintList = ColorStateList(
                arrayOf(IntArray(0)), IntArray(1) { color }
            )

            // Maps 0..100 onto -90..90 degrees, so a value of 50 gives 0 and leaves the pointer
            // upright.
            findViewById<ImageView>(R.id.iv_pointer).rotation = value / 100 * 180 - 90
            invalidate()
        }

    private val colors: List<Int> by lazy(ColorsSupplier)

    private val strokeWidth: Float by lazy(StrokeWidthSupplier(context))

    private val paint: Paint by lazy {
        Paint().apply {
            strokeWidth = this@DashBoard.strokeWidth
            style = Paint.Style.STROKE
        }
    }

    /**
     * The rectangle is inset by half the stroke so the stroke stays inside the view. Its bottom
     * edge sits at twice the height, so the upper half of the oval spans the whole view.
     */
    private val arcRectF: RectF by lazy {
        with(strokeWidth / 2) {
            RectF(this, this, width - this, (height * 2 - this))
        }
    }

    private val emptyDegree: Float by lazy(EmptyDegreeSupplier)

    private val textPaint: Paint by lazy(TextPaintFactory(context))

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_dashboard, this)
        // ViewGroups skip their own drawing by default, so without this call the arc and the label
        // would not be drawn.
        setWillNotDraw(false)
    }

    override fun onDrawForeground(canvas: Canvas) {

        if (width > 0 && height > 0) {
            // With 1 degree left empty at each end, 178 degrees cover 0..100, so an attention of
            // 20 sweeps 35.6 degrees.
            val valueDegree = 180 - emptyDegree * 2
            when {
                attention < 35 -> {
                    paint.color = colors[0]
                    canvas.drawArc(arcRectF, -180f, (attention / 100) * valueDegree, false, paint)
                }
                attention < 65 -> {
                    paint.color = colors[0]
                    // 62.3 and 53.4 are 35% and 30% of 178, the full sweeps of the first and
                    // second bands.
                    canvas.drawArc(arcRectF, -180f, 62.3f, false, paint)

                    paint.color = colors[1]
                    canvas.drawArc(arcRectF, -116.7f, ((attention - 35) / 100) * valueDegree, false, paint)
                }
                else -> {
                    paint.color = colors[0]
                    canvas.drawArc(arcRectF, -180f, 62.3f, false, paint)

                    paint.color = colors[1]
                    canvas.drawArc(arcRectF, -116.7f, 53.4f, false, paint)

                    paint.color = colors[2]
                    canvas.drawArc(arcRectF, -62.3f, ((attention - 65) / 100) * valueDegree, false, paint)
                }
            }

            textPaint.style = Paint.Style.FILL
            // Takes the colour of the last arc segment drawn, which is the colour of the current
            // band.
            textPaint.color = paint.color
            // Adds 0.5 before formatting, so an attention of 42 is shown as 42.5.
            canvas.drawText("%.1f".format(attention + 0.5f), width / 2f, (DensityUtils.dpToPx(context, 75f)), textPaint)

            textPaint.style = Paint.Style.STROKE
            textPaint.color = Color.WHITE
            // Draws the same text again at the same spot as a white stroke, which outlines the
            // filled text.
            canvas.drawText("%.1f".format(attention + 0.5f), width / 2f, (DensityUtils.dpToPx(context, 75f)), textPaint)
        }
    }

    fun clear() {

    }
}
