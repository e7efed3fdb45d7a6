package tech.velvivan.focusnow.component.calendarview

import java.util.Calendar as JavaCalendar

/**
 * One day of the calendar with its marks (schemes). toString() gives the key the calendar looks a
 * day up by, e.g. 2024-03-05 gives "20240305".
 */
class SchemeDate {
    var year = 0
    var month = 0
    var day = 0
    var schemes: List<Scheme>? = null

    /** A mark on a day: its type picks how the month view draws it, text is shown with it. */
    class Scheme(val type: Int, val text: String)

    fun setSchemes(schemes: List<Scheme>?) {
        this.schemes = schemes
    }

    val isCurrentDay: Boolean
        get() {
            val now = JavaCalendar.getInstance()
            return year == now.get(JavaCalendar.YEAR) && month == now.get(JavaCalendar.MONTH) + 1 &&
                day == now.get(JavaCalendar.DAY_OF_MONTH)
        }

    override fun toString(): String = "%04d%02d%02d".format(year, month, day)
}

/** The month view's name for a day of the calendar. */
typealias Calendar = SchemeDate
