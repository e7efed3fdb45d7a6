/*
 * Animates text changes odometer-style by driving a RollingTextManager with one ValueAnimator
 * running from 0 to 1. Setting text hands the value to the manager and restarts the animator. Each
 * frame passes the animated fraction to the manager, rechecks the width and redraws, and the end
 * callback lets the manager finish. The view measures itself from the manager's current width and
 * step, and draws the manager's output clipped to the padding and shifted to its text baseline.
 */
package tech.velvivan.focusnow.component.rolingtextview

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import app.widget.rolling.RollingTextManager
import tech.velvivan.focusnow.component.rolingtextview.strategy.CharOrderStrategy
import kotlin.math.ceil

/**
 * A text view whose characters roll (like an odometer) from the old text to the new one.
 * Only characters inside an order added with addCharOrder roll through their neighbours;
 * others change in one step. Reads android:textSize and android:textColor from the layout.
 */
class RollingTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val manager: RollingTextManager
    private val animator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Read each time text is set, so a change applies from the next text change on.
     */
    var animationDuration: Long = 750L

    var charStrategy: CharOrderStrategy
        get() = manager.charStrategy
        set(value) {
            manager.charStrategy = value
        }

    var typeface: Typeface?
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
            onTextPaintChanged()
        }

    var text: CharSequence
        get() = manager.currentText
        set(value) {
            // Comparing string forms means setting the same characters again does not restart the
            // animation.
            if (value.toString() == manager.currentText.toString()) return
            // Cancelling a running animator also calls onAnimationEnd, so the manager finishes the
            // previous roll before it gets the new text.
            animator.cancel()
            manager.setText(value)
            animator.duration = animationDuration
            animator.start()
            requestLayout()
            invalidate()
        }

    init {
        // Sorted by attribute id: textSize (0x01010095) before textColor (0x01010098).
        val a = context.obtainStyledAttributes(
            attrs, intArrayOf(android.R.attr.textSize, android.R.attr.textColor), defStyleAttr, 0
        )
        // Index 0 is textSize, falling back to 14 sp; index 1 below is textColor, falling back to
        // black.
        textPaint.textSize = a.getDimension(
            0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        )
        textPaint.color = a.getColor(1, Color.BLACK)
        a.recycle()
        // Created after the paint's size and colour are set, from the same paint object the view
        // keeps.
        manager = RollingTextManager(textPaint)
        animator.addUpdateListener {
            // ofFloat yields Float values; the manager takes the fraction as a Double.
            manager.updateAnimation((it.animatedValue as Float).toDouble())
            checkWidth()
            invalidate()
        }
        animator.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                manager.onAnimationEnd()
                checkWidth()
                invalidate()
            }
        })
    }

    fun addCharOrder(order: CharSequence) {
        manager.addCharOrder(order)
    }

    /**
     * Added to the same animator, so such listeners also get the end call when a text change
     * cancels a running roll.
     */
    fun addAnimatorListener(listener: Animator.AnimatorListener) {
        animator.addListener(listener)
    }

    private var lastWidth = 0

    /**
     * Requests layout only when the rounded-up width changes, not on every frame.
     */
    private fun checkWidth() {
        val w = ceil(manager.currentWidth()).toInt()
        if (w != lastWidth) {
            lastWidth = w
            requestLayout()
        }
    }

    private fun onTextPaintChanged() {
        manager.updateFontMetrics()
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Stored here too, so checkWidth compares against the width actually measured.
        lastWidth = ceil(manager.currentWidth()).toInt()
        setMeasuredDimension(
            resolveSize(lastWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(ceil(manager.step).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        // Moves the origin to the left padding and the text baseline, so the manager draws from x
        // 0 at y 0.
        canvas.translate(paddingLeft.toFloat(), paddingTop + manager.textBaseline)
        manager.draw(canvas)
        canvas.restore()
    }
}
