package app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date patterns and formatting of millisecond timestamps in the local time zone.
 */
object TimeFormatter {

    const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"
    const val pattern = "yyyy-MM-dd HH:mm"
    const val dateFormat = "yyyy.MM.dd"
    const val TIME_PATTERN = "yyyy/MM/dd"
    const val FORMAT = "HH:mm"
    const val FORMAT_CHINESE = "MM月dd日 HH:mm"
    const val FORMAT_ENGLISH = "MMM dd, HH:mm"
    const val PATTERN_CN = "yyyy年MM月dd日"
    const val PATTERN_EN = "MMM dd, yyyy"

    /**
     * The "yyyy/MM/dd" text that startTimeOf and endTimeOf read.
     */
    private const val DAY_PATTERN = "yyyy/MM/dd"

    /**
     * A new format on each read, so a caller may change its time zone.
     */
    val HOUR_MINUTE_SECOND: SimpleDateFormat get() = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * Minutes and seconds of an elapsed time, read in GMT so no zone offset is added.
     */
    val DATE_FORMAT_ElE: SimpleDateFormat
        get() = SimpleDateFormat("mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

    fun format(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    fun formatTime(millis: Long, pattern: String): String = format(millis, pattern)

    /**
     * First millisecond of the month of a "yyyy/MM/dd" date; 0 when the text does not parse.
     */
    fun startTimeOf(date: String): Long = monthOf(date)?.timeInMillis ?: 0L

    /**
     * Last millisecond of the month of a "yyyy/MM/dd" date; 0 when the text does not parse.
     */
    fun endTimeOf(date: String): Long = monthOf(date)?.let {
        it.add(Calendar.MONTH, 1)
        it.timeInMillis - 1
    } ?: 0L

    /**
     * month runs from 1 to 12.
     */
    fun getDaysInMonth(year: Int, month: Int): Int = Calendar.getInstance().run {
        clear()
        set(year, month - 1, 1)
        getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    private fun monthOf(date: String): Calendar? {
        val day = try {
            SimpleDateFormat(DAY_PATTERN, Locale.getDefault()).parse(date)
        } catch (e: Exception) {
            null
        } ?: return null
        return Calendar.getInstance().apply {
            time = day
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
