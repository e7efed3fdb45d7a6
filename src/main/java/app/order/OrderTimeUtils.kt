/*
 * Formats values for the order screens: a styled date-range rule line, counts grouped by four
 * digits, and millisecond values shown as clock time in GMT.
 */
package app.order

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.core.content.ContextCompat
import app.util.TimeFormatter
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.utility.SpanUtils
import timber.log.Timber
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToLong

/**
 * Formats both times with TimeFormatter.dateFormat into one start-end range inside the tips
 * string. It then appends the bracketed time-limit text as a second segment with its own color and
 * underline.
 */
fun Context.buildRuleSpan(startTime: Long, endTime: Long): SpannableStringBuilder {
    val endTimeString = TimeFormatter.format(endTime, TimeFormatter.dateFormat)
    val tips15 = getString(R.string.mall_order_tips18, "${TimeFormatter.format(startTime, TimeFormatter.dateFormat)}-$endTimeString")
    val timeLimitTips = "<${getString(R.string.mall_order_tips24)}>"
    return SpanUtils()
        .append(tips15)
        .setFontSize(12, true)
        .setForegroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        .append(timeLimitTips)
        .setForegroundColor(ContextCompat.getColor(this, R.color.colorInvalidate))
        .setUnderline()
        .setFontSize(12, true)
        .create()
}

/**
 * Values under 10000 pass through unchanged. Larger ones get a comma every four digits from the
 * right, so 56789 gives 5,6789 and 123456789 gives 1,2345,6789.
 */
fun formatCount(_count: Int): String {
    if (_count < 10000) {
        return _count.toString()
    }
    val count = _count.toString()
    //亿级
    return if (count.length > 8) {
        val sb = StringBuilder()
        sb.append(count.substring(0, count.length - 8)).append(',')
        sb.append(count.substring(count.length - 8, count.length - 4)).append(',')
        sb.append(count.substring(count.length - 4, count.length))
        sb.toString()
    } else {
        "${count.dropLast(4)},${count.takeLast(4)}"
    }
}


/**
 * The input is in milliseconds and is rounded to whole seconds, so 1500 becomes 2000 before
 * formatting.
 */
fun formatSecondsToTime(_seconds: Long): String {
    //单位是毫秒的
    val seconds = _seconds / 1000f
    val timeStamp = seconds.roundToLong() * 1000
    return formatGmtTime(timeStamp)
}

fun formatGmtTime(time: Long): String {
    val hhmmss = TimeFormatter.HOUR_MINUTE_SECOND
    // Using GMT+0 makes the value read as elapsed time since the epoch, without a shift for the
    // device's time zone.
    hhmmss.timeZone = TimeZone.getTimeZone("GMT+0")
    val timeStr = hhmmss.format(Date(time))
    Timber.d("time $time time str $timeStr")
    return timeStr
}
