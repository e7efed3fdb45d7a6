package tech.velvivan.focusnow.component.calendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Holds a CalendarView and shows either its whole month (expanded, the start) or only the week
 * of the focus day (collapsed).
 */
class CalendarLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var isExpanded = true
        private set

    private val calendarView: CalendarView?
        get() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<CalendarView>().firstOrNull()

    /** duration is the animation time in ms; the change is immediate. */
    fun expand(@Suppress("UNUSED_PARAMETER") duration: Int) {
        isExpanded = true
        calendarView?.monthView?.collapsed = false
    }

    fun collapse(@Suppress("UNUSED_PARAMETER") duration: Int) {
        isExpanded = false
        calendarView?.monthView?.collapsed = true
    }
}
