/*
 * Draws a horizontal progress bar with rounded ends: a full-width base track, a filled rectangle
 * over it whose width is the progress fraction of the view width, and optional centered text.
 * onSizeChanged records the view size and builds both rectangles. Each setter then rebuilds the
 * filled rectangle from that stored size and requests a redraw with postInvalidate. onDraw
 * dereferences both rectangles, so it expects onSizeChanged to have run first. Depending on the
 * setter, the fill color comes from attention levels, from an explicit color, or stays as last
 * set.
 */
package tech.velvivan.focusnow.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import app.attention.AttentionLevel
import app.util.ScreenUtils
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R


class FocusProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "FocusProgressBar"
    }

    private var outerRectF: RectF? = null
    private var innerRectF: RectF? = null
    var progressStr = ""
    private var rect = Rect()
    private var width: Float = 0f
    private var height: Float = 0f
    /**
     * Progress values are fractions of this maximum, and every setter ignores a value above it, so
     * with 1f a call with 1.2 leaves the bar unchanged.
     */
    private var maxProgress = 1f
    private var currentProgress = 0f
    private var isNeedDrawText = true

    private var baseColor = resources.getColor(R.color.colorProcessBaseLight)

    private var progressColor = Color.parseColor("#FF9D4B")

    private var textColor = resources.getColor(R.color.colorTextBlack)

    private var innerPaint: Paint? = Paint()

    private var outerPaint: Paint? = Paint()

    private var radius: Float = 0f

    private var textPaint: Paint? = null

    /**
     * Checks HIGH before MEDIUM and takes the first level whose minimum the value reaches. From
     * setProgress the value arrives as a percentage on a 0 to 100 scale.
     */
    private fun getAttentionColorByLevel(progress: Double): Int {

        return when {
            progress >= AttentionLevel.HIGH.min -> AttentionLevel.HIGH.color
            progress >= AttentionLevel.MEDIUM.min -> AttentionLevel.MEDIUM.color
            else -> AttentionLevel.LOW.color
        }
    }

    init {
        innerPaint!!.isAntiAlias = true
        outerPaint!!.isAntiAlias = true

        innerPaint!!.color = baseColor
        outerPaint!!.color = progressColor

        innerPaint!!.style = Paint.Style.FILL
        outerPaint!!.style = Paint.Style.FILL

        // Initial corner radius in pixels, replaced by half the view height once the view is
        // sized.
        radius = ScreenUtils.dpToPx(context, 10f).toFloat()

        textPaint = Paint()
        textPaint!!.isAntiAlias = true
        textPaint!!.color = textColor
        textPaint!!.textAlign = Paint.Align.CENTER
        textPaint!!.textSize =
            ScreenUtils.spToPx(FocusApp.AppContextHolder.appContext, 10f).toFloat()
    }

    /**
     * Text is replaced only when isDrawText is true; otherwise the previous progressStr stays and
     * is still drawn. For example, 0.456 gives "45", because toInt truncates.
     */
    fun setProgress(progress: Double, isDrawText: Boolean = false) {
        Log.i(TAG, "setProgress and progress ia $progress")
        if (progress > maxProgress) {
            return
        }
        when {
            currentProgress <= 0 -> {
                currentProgress = 0f
            }
            currentProgress < 0.25 -> {
                currentProgress = 0.25f
            }
        }

        currentProgress = progress.toFloat()
        if (isDrawText) {
            progressStr = (progress * 100).toInt().toString()
        }
        // Progress is scaled to a percentage before the level lookup, so 0.8 is looked up as 80.0.
        progressColor = getAttentionColorByLevel(currentProgress * 100.toDouble())
        // Width scales with the stored view width, so before the first layout the fill is empty
        // until onSizeChanged rebuilds it from currentProgress.
        outerRectF =
            RectF(0f, 0f, currentProgress / maxProgress * width, height)
        outerPaint!!.color = progressColor
        postInvalidate()
    }

    /**
     * Negatives are clamped to zero and the caller's color replaces the level color, while the
     * text is left untouched.
     */
    fun setProgressWithColor(progress: Double, color: Int) {
        Log.i(TAG, "setProgress and progress ia $progress")
        if (progress > maxProgress) {
            return
        }
        currentProgress = progress.toFloat()
        if (currentProgress <= 0) {
            currentProgress = 0f
        }
        this.progressColor = color
        outerPaint!!.color = color
        outerRectF =
            RectF(0f, 0f, currentProgress / maxProgress * width, height)
        postInvalidate()
    }

    /**
     * Keeps the current fill color. Text uses one decimal, so 0.456 gives "45.6", and is updated
     * only for positive progress, so zero keeps the old text.
     */
    fun setProgressWithoutColor(progress: Double) {
        Log.i(TAG, "setProgress and progress ia $progress")
        if (progress > maxProgress) {
            return
        }
        currentProgress = progress.toFloat()
        if (currentProgress <= 0) {
            currentProgress = 0f
        }
        if (currentProgress > 0) {
            progressStr = String.format("%.1f", progress * 100)
        }
        outerRectF =
            RectF(0f, 0f, currentProgress / maxProgress * width, height)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The base track is drawn first so that the fill paints over it.
        canvas.drawRoundRect(innerRectF!!, radius, radius, innerPaint!!)
        canvas.drawRoundRect(outerRectF!!, radius, radius, outerPaint!!)

        if (!TextUtils.isEmpty(progressStr) && isNeedDrawText && textPaint != null) {
            val fontMetrics = textPaint!!.fontMetrics
            // Baseline that centers the text vertically in the bar
            val baseline =
                height / 2 - (fontMetrics.descent - (-fontMetrics.ascent + fontMetrics.descent) / 2)
            if (textPaint != null) {
                textPaint!!.getTextBounds(progressStr, 0, progressStr.length - 1, rect)
            }
            // The x coordinate is half the width, and the paint uses Align.CENTER, so the text is
            // centered horizontally.
            canvas.drawText(progressStr, width / 2, baseline, textPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Log.i(TAG, "onSizeChanged")
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        innerRectF = RectF(0f, 0f, width, height)
        // Rebuilding the fill from currentProgress keeps it proportional after a resize.
        outerRectF = RectF(0f, 0f, width * currentProgress / maxProgress, height)
        // Half the height makes both ends of the bar fully rounded.
        radius = (height / 2).toFloat()
    }


}
