/*
 * Draws an on/off switch itself on top of a CompoundButton. The fields hold one reusable paint and
 * rectangle plus three colours read once at construction. onMeasure asks for 44 by 24 dp, and
 * onDraw paints the track and thumb from the current isChecked. Toggling on tap and the checked
 * state come from CompoundButton, and the Kotlin listener setter wraps the platform one.
 */
package tech.velvivan.focusnow.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import tech.velvivan.focusnow.R

/**
 * An on/off switch: a rounded track with a round thumb at the right end when checked.
 * A tap flips the state and tells the listener.
 */
class SwitchToggle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CompoundButton(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val onColor = ContextCompat.getColor(context, R.color.switch_toggle_on)
    private val offColor = ContextCompat.getColor(context, R.color.switch_toggle_off)
    private val thumbColor = ContextCompat.getColor(context, R.color.switch_toggle_thumb)

    init {
        // Clickable so a tap reaches CompoundButton's toggle. The button drawable and background
        // are cleared so that only onDraw's shapes show.
        isClickable = true
        buttonDrawable = null
        background = null
    }

    /** The listener gets the new checked state after each change. */
    fun setOnCheckedChangeListener(listener: (Boolean) -> Unit) {
        // The two-parameter lambda matches the platform's (CompoundButton, Boolean) listener, not
        // this one-parameter overload, so this call does not recurse; the view argument is
        // dropped.
        setOnCheckedChangeListener { _, checked -> listener(checked) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps the wished size unless the parent's spec caps or fixes it; at density
        // 2 the wish is 88 by 48 px.
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((44 * density).toInt(), widthMeasureSpec),
            resolveSize((24 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val radius = h / 2f
        paint.color = if (isChecked) onColor else offColor
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, radius, radius, paint)
        // The thumb centre sits one radius in from the chosen end, and its radius is 0.8 of that,
        // leaving a rim of track around it; at 88 by 48 the radius is 24, so the thumb is at x 64
        // (checked) or 24 with radius 19.2.
        val cx = if (isChecked) w - radius else radius
        paint.color = thumbColor
        canvas.drawCircle(cx, radius, radius * 0.8f, paint)
    }
}
