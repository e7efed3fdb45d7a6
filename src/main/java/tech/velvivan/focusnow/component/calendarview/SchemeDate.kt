package tech.velvivan.focusnow.component.calendarview

/**
 * One day of the calendar (month 1 to 12) with the marks drawn on it. Its text form
 * "yyyyMMdd" is the key under which CalendarView.setSchemeDate looks a day's marks up.
 */
class SchemeDate {
    var year = 0
    var month = 0
    var day = 0
    var isCurrentDay = false
    @set:JvmName("schemesValue")
    var schemes: List<Scheme>? = null

    class Scheme(val type: Int, val text: String)

    fun setSchemes(schemes: List<Scheme>) {
        this.schemes = schemes
    }

    fun hasScheme(): Boolean = !schemes.isNullOrEmpty()

    override fun toString(): String = String.format("%04d%02d%02d", year, month, day)
}

/** The name the month views use for a calendar day. */
typealias Calendar = SchemeDate
