/*
 * Draws a thermometer-style gauge for an attention score. A background drawable, a vertical stroke
 * whose length scales with the score, two tinted overlay drawables and the score as text are
 * painted in that order. Setting attention picks a colour from AttentionColorRamp, applies it to
 * the stroke paint and both overlays, then schedules a redraw. The view asks for the background
 * drawable's intrinsic size.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.tree

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.withTranslation
import app.train.tree.AttentionColorRamp
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.R

class AttentionThermometerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val bgThermometer by lazy {
        resources.getDrawable(R.drawable.bg_thermometer, context.theme)
            .apply {
                // Bounds start at the origin, so onDraw positions each drawable by translating the
                // canvas, not by moving bounds.
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
    }

    private val bgFace: Drawable by lazy {
        resources.getDrawable(R.drawable.thermometer_face, context.theme)
            .apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                // Reads the paint colour at first use, so a drawable created after a colour change
                // starts with the current tint.
                setTint(attentionPaint.color)
            }
    }
    private val bgAttention: Drawable by lazy {
        resources.getDrawable(R.drawable.bg_attention, context.theme)
            .apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                setTint(attentionPaint.color)
            }
    }

    var attention: Float = 50f
        set(value) {
            // An unchanged value skips the colour lookup and redraw, so the default blue stays
            // until the first differing value arrives.
            if (field != value) {
                field = value
                updateColor(AttentionColorRamp.colorForAttention(value))
                invalidate()
            }
        }


    private val textPaint by lazy {
        Paint().apply {
            typeface = Typeface.createFromAsset(context.assets, "fonts/Teko.ttf")
            textSize = DensityUtils.dpToPx(context, 32f)
            color = Color.WHITE
        }
    }
    private val attentionPaint by lazy {
        Paint().apply {
            color = 0xFF59BCFF.toInt()
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            strokeWidth = DensityUtils.dpToPx(context, 6f * 1.5f)
        }
    }

    /**
     * Uses the default locale, so 72.345 shows as "72.3" and the decimal separator follows the
     * device.
     */
    private fun attentionStr() = String.format("%.1f", attention).toString()

    /**
     * Touching bgAttention and bgFace here forces their lazy creation on the first colour change.
     */
    private fun updateColor(color: Int) {
        attentionPaint.color = color
        bgAttention.setTint(color)
        bgFace.setTint(color)
    }

    private val length: Float
        get() {
            // For example, attention 75 gives ratio 0.75 and a stroke of 78dp out of the full
            // 104dp.
            return DensityUtils.dpToPx(context, 104f) * ratio
        }

    // Attention clamped to 0..100 and scaled to 0..1
    private val ratio: Float
        get() {
            return when {
                (attention <= 0) -> 0f
                (attention >= 100) -> 1f
                else -> (attention / 100f)
            }
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Painted first so the stroke, face, badge and text all sit on top of it.
        bgThermometer.draw(canvas)

        run {
            val endX = DensityUtils.dpToPx(context, 35.5f)
            val endY = DensityUtils.dpToPx(context, 151f)
            // The stroke grows upward from a fixed base at 151dp, so an attention of 0 or less
            // draws a zero-length line.
            canvas.drawLine(endX, endY, endX, endY - length, attentionPaint)
        }

        // withTranslation restores the canvas after the block, so each offset applies only to its
        // own drawable.
        canvas.withTranslation(DensityUtils.dpToPx(context, 15.5f), DensityUtils.dpToPx(context, 147.5f)) {
            bgFace.draw(this@withTranslation)
        }

        canvas.withTranslation(DensityUtils.dpToPx(context, 41.5f), DensityUtils.dpToPx(context, 11.5f)) {
            bgAttention.draw(this@withTranslation)
        }

        canvas.drawText(attentionStr(), DensityUtils.systemDpToPx(22f * 2), DensityUtils.systemDpToPx(22.5f * 2), textPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The intrinsic size is the requested size, and the parent's measure spec can still cap or
        // override it.
        setMeasuredDimension(
            resolveSize(bgThermometer.intrinsicWidth, widthMeasureSpec),
            resolveSize(bgThermometer.intrinsicHeight, heightMeasureSpec)
        )
    }

}
