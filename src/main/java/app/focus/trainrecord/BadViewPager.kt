/*
 * Lets a ViewPager's swiping be switched off. When it is off, both touch hooks return false
 * without calling ViewPager, so drags never move the pages and the touch passes on to the views
 * that handle it.
 */
package app.focus.trainrecord

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off, so its pages change only through setCurrentItem.
 */
class BadViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var scrollEnable = true

    fun setScrollEnable(enable: Boolean) {
        scrollEnable = enable
    }

    /**
     * Short-circuiting skips ViewPager's drag tracking entirely while disabled.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        scrollEnable && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        scrollEnable && super.onTouchEvent(ev)
}
