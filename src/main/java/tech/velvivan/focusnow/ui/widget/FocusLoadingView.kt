/*
 * Draws a ring of nine dots around the view's center whose sizes pulse as a wave sweeps around the
 * ring. Attaching starts an endlessly repeating one-second linear animator that drives startOffset
 * from 0 to 360, and each change redraws the view. onDraw rotates the canvas once per dot and
 * sizes each dot from its angle plus startOffset.
 */
package tech.velvivan.focusnow.ui.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.core.graphics.withRotation
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.R

class FocusLoadingView @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
)  : View(context, attrs, defStyleAttr){

    private val defaultPadding = DensityUtils.dpToPx(4f)

    private val circleCount = 9
    // Only sets how far each dot's center sits in from the right edge, not the drawn size.
    private val circleRadius = DensityUtils.dpToPx(36f)
    // Angle between neighbouring dots: 360 / 9 = 40 degrees.
    private val degreeInterval = 360f / circleCount

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }

    private var startOffset = 0f
        // ObjectAnimator updates this through a Property wrapper named "startOffset"; @Keep stops
        // shrinking from removing it. Invalidating redraws every frame.
        @Keep
        set(value) {
            field = value
            invalidate()
        }

    private var degree = 0f

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator = ObjectAnimator.ofFloat(this, object : Property<FocusLoadingView, Float>(Float::class.java, "startOffset") {
            override fun get(view: FocusLoadingView): Float = view.startOffset
            override fun set(view: FocusLoadingView, value: Float) { view.startOffset = value }
        }, 0f, 360f).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            // Starting this animator cancels any running animator on the same target and property.
            setAutoCancel(true)
        }
        animator.start()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // degree is a field used as the loop counter, so it must restart at 0 on every draw.
        degree = 0f
        while (degree < 360f) {
            val currentDegree = degree
            canvas?.run {
                var degreeCenterY = this@FocusLoadingView.height / 2f
                var degreeCenterX = this@FocusLoadingView.width / 2f
                // The negative angle turns the canvas counterclockwise about the center, placing
                // each dot at its own position on the ring.
                this.withRotation(-currentDegree, degreeCenterX, degreeCenterY) {
                    // Circle size grows over the first half turn and shrinks over the second
                    var radialRatio = (degree + startOffset) % 360 / 180
                    radialRatio = if (radialRatio > 1f) 2 - radialRatio else radialRatio
                    var radialOffset = radialRatio * defaultPadding

                    var circleCenterY = this.height / 2f
                    // Larger dots are pulled inward by their own radius.
                    var circleCenterX = this.width - circleRadius - radialOffset
                    drawCircle(circleCenterX, circleCenterY, radialOffset, paint)
                }
            }
            degree += degreeInterval
        }
    }

    // Assigned only in onAttachedToWindow. Reading it before the first attach throws.
    private lateinit var animator: ObjectAnimator

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }

    fun reset() {

    }
}
