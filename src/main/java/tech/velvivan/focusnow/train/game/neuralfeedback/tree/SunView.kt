/*
 * Holds one SunDrawable drawn at its intrinsic size from the top-left corner. The view measures to
 * that size where the parent's spec allows. The drawable's animation starts on attach and stops on
 * detach.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.tree

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import app.train.tree.SunDrawable

/**
 * The sun of the tree game: shows a [SunDrawable], spinning while the view is attached; [color]
 * tints its disc and rays.
 */
class SunView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val sun = SunDrawable().also { it.callback = this }

    var color: Int
        get() = sun.color2
        set(value) {
            sun.color2 = value
        }

    init {
        sun.setBounds(0, 0, sun.intrinsicWidth, sun.intrinsicHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(sun.intrinsicWidth, widthMeasureSpec),
            resolveSize(sun.intrinsicHeight, heightMeasureSpec)
        )
    }

    /**
     * View.invalidateDrawable repaints only for drawables this method accepts, so without it the
     * sun's redraw requests through its callback would be dropped.
     */
    override fun verifyDrawable(who: android.graphics.drawable.Drawable) = who === sun || super.verifyDrawable(who)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sun.start()
    }

    override fun onDetachedFromWindow() {
        sun.stop()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        sun.draw(canvas)
    }
}
