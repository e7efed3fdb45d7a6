/*
 * A custom view draws a circular progress indicator with three layers: a white ring as the track,
 * an arc in progressColor that sweeps clockwise from the top by the progress fraction, and a
 * centered percentage label. progress is read as a fraction, so 1 means a full turn and a label of
 * 100.0%. onMeasure defaults to a 140dp square. onSizeChanged derives the track radius that onDraw
 * then uses. Both public setters trigger a redraw.
 */
package tech.velvivan.focusnow.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import app.android.ui.DensityUtils

import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

class CircleProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Fraction of a full turn. For example, 0.25 sweeps 90 degrees and is labelled 25.0%. Setting
     * the same value again skips the redraw.
     */
    var progress: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    /**
     * Stroke width in pixels, shared by both ring paints and subtracted in onSizeChanged so the
     * track stroke fits inside the view.
     */
    private val strokeW by lazy { DensityUtils.dpToPx(context, 7f) }
    private val halfStrokeWidth by lazy { strokeW / 2 }
    private var radius = 0f
    /**
     * The setter pushes the new color into progressPaint before redrawing, so a change takes
     * effect on the next frame.
     */
    var progressColor = ContextCompat.getColor(FocusApp.appContext(), R.color.colorPrimary)
        set(value) {
            field = value
            progressPaint.color = value
            invalidate()
        }

    private val backgroundPaint by lazy {
        Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeW
            isAntiAlias = true
        }
    }

    private val progressPaint by lazy {
        Paint().apply {
            color = progressColor
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeW
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
    }

    private val textPaint by lazy {
        TextPaint().apply {
            color = Color.WHITE
            isAntiAlias = true
            textSize = DensityUtils.dpToPx(context, 30f)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // A view that is not yet laid out has zero size, and the layout width below would be
        // unusable.
        if (width <= 0 || height <= 0) return
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(
            cx, cy,
            radius,
            backgroundPaint
        )

        // Insetting the bounds by half the stroke keeps the stroke inside the view. In Android,
        // 270 degrees points straight up, and positive sweeps run clockwise.
        canvas.drawArc(
            halfStrokeWidth,
            halfStrokeWidth,
            width - halfStrokeWidth,
            height - halfStrokeWidth,
            270f,
            360 * progress,
            false,
            progressPaint
        )
        // For example, progress 0.425 formats as 42.5%, and the span from length-2 to length-1
        // covers only the 5.
        val text = String.format("%.1f%%", progress * 100)
        // the last digit before the percent sign is drawn at half size
        val textSpannable = SpannableString.valueOf(text)
            .apply {
                setSpan(
                    RelativeSizeSpan(0.5f),
                    length - 2,
                    length - 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        val textLayout =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder
                    .obtain(textSpannable, 0, textSpannable.length, textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                StaticLayout(
                    textSpannable,
                    textPaint,
                    width,
                    Layout.Alignment.ALIGN_CENTER,
                    1.0f,
                    0.0f,
                    false
                )
            }

        // Centers the text block vertically. With a height of 400 and a layout height of 100, dy
        // is 150.
        val dy = (height - textLayout.height) * 0.5f
        // The save and restore pair keeps the translation from leaking into later drawing on the
        // shared canvas.
        val saveCount = canvas.save()
        canvas.translate(0f, dy)
        try {
            textLayout.draw(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val defaultWidth = DensityUtils.dpToPxInt(context, 140f)
        val defaultHeight = DensityUtils.dpToPxInt(context, 140f)
        // resolveSize uses the 140dp default when unconstrained, shrinks it under an AT_MOST
        // limit, and takes the spec's size when EXACTLY.
        val width = resolveSize(defaultWidth, widthMeasureSpec)
        val height = resolveSize(defaultHeight, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val rx = if (w >= h) h else w
        // Uses the smaller side. For w=300, h=200 and a stroke of 20, radius is 90, so the
        // stroke's outer edge sits at 100, half of 200.
        radius = (rx - strokeW) / 2
    }
}
