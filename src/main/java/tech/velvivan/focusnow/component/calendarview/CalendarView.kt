/*
 * Shows one month through a single CustomerMonthView child and moves it month by month on
 * horizontal flings. shownYear and shownMonth (month 1 to 12) track the displayed month, and each
 * new month or scheme map is pushed to the month view with setMonth. Only fling-driven changes
 * reach the month-change listener. Because every touch is intercepted, the gesture detector sees
 * whole gestures and children get none.
 */
package tech.velvivan.focusnow.component.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A month calendar that opens on the current month; a horizontal fling goes to the next or the
 * previous month and tells the month-change listener. Days get the marks given to setSchemeDate.
 */
class CalendarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val today = java.util.Calendar.getInstance()
    /**
     * Fixed at construction; the month is made 1-based to match shownMonth and SchemeDate.
     */
    val curYear: Int = today.get(java.util.Calendar.YEAR)
    val curMonth: Int = today.get(java.util.Calendar.MONTH) + 1

    private var shownYear = curYear
    private var shownMonth = curMonth
    private var schemes: Map<String, SchemeDate> = emptyMap()
    private var monthChangeListener: ((year: Int, month: Int) -> Unit)? = null
    val monthView: MonthView = CustomerMonthView(context)

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down keeps the detector fed with the rest of the gesture, without
        // which onFling never fires.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Flings that are at least as vertical as horizontal are left alone; a leftward fling
            // (negative velocityX) goes forward one month.
            if (abs(velocityX) <= abs(velocityY)) return false
            showMonth(if (velocityX < 0) 1 else -1)
            return true
        }
    })

    init {
        addView(monthView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        monthView.setMonth(shownYear, shownMonth, schemes)
    }

    fun setSchemeDate(map: Map<String, SchemeDate>) {
        schemes = map
        monthView.setMonth(shownYear, shownMonth, schemes)
    }

    fun setOnMonthChangeListener(listener: (year: Int, month: Int) -> Unit) {
        monthChangeListener = listener
    }

    private fun showMonth(step: Int) {
        // Counting months from year 0 makes the carry work: December 2024 plus one gives 2024*12 +
        // 11 + 1 = 24300, so year 2025 and month 1.
        val total = shownYear * 12 + (shownMonth - 1) + step
        shownYear = total / 12
        shownMonth = total % 12 + 1
        monthView.setMonth(shownYear, shownMonth, schemes)
        monthChangeListener?.invoke(shownYear, shownMonth)
    }

    /**
     * Intercepting everything routes all events to onTouchEvent below.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)
}
