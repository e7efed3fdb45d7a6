/*
 * Helpers for training results. They bucket attention samples, map localized result and division
 * labels to numbers, and convert between seconds and a minutes-seconds text. They also fetch the
 * plan banner URL with a fallback marker, open per-user preferences and format numbers to one
 * decimal. Duration text is built and parsed with the short_min and short_second strings, so both
 * directions follow the current language.
 */
package app.train.chain

import android.content.Context
import app.attention.AttentionLevel
import app.common2.getString as getString2
import app.common2.AppConfig.isOverseas
import android.content.SharedPreferences
import app.context.NamedPreferences
import app.di.UserSession
import app.domain.repository.TrainPlanRepository
import org.koin.core.context.GlobalContext
import timber.log.Timber
import tech.velvivan.focusnow.R

/**
 * Marker returned in place of a banner URL when no plan URL is available; its value depends on the
 * overseas flag.
 */
val noPlanError = if (isOverseas()) "ENG_ERROR_NO_PLAN" else "Error_No_Plan"

/**
 * Counts samples per level and formats each count through formatDuration, so each sample counts as
 * one second. With fix set, values above 25 are high and the rest are low, and medium stays at
 * zero: [30, 10, 26] gives 2 high and 1 low. Otherwise a value must lie above a level's min and at
 * or below its max. Any value that matches neither range, including one above HIGH.max, counts as
 * low.
 */
fun countAttentionLevels(attentions: List<Float>,fix:Boolean = false): DurationProportion {
    var high = 0
    var medium = 0
    var low = 0
    attentions.forEach {
        if(fix){
            if (it > 25) {
                high += 1
            } else{
                low += 1
            }
            return@forEach
        }
        when {
            it > AttentionLevel.HIGH.min && it <= AttentionLevel.HIGH.max -> {
                high += 1
            }

            it > AttentionLevel.MEDIUM.min && it <= AttentionLevel.MEDIUM.max -> {
                medium += 1
            }

            else -> {
                low += 1
            }
        }
    }

    return DurationProportion(formatDuration(high), formatDuration(medium), formatDuration(low))
}

/**
 * Maps a localized result label to a score from 5 (excellent) down to 1 (bad); null or any other
 * text gives 0.
 */
fun Context.resultToScore(result: String?): Int {
    return when (result) {
        getString(R.string.result_excellent) -> 5
        getString(R.string.result_fine) -> 4
        getString(R.string.result_medium) -> 3
        getString(R.string.result_general) -> 2
        getString(R.string.result_bad) -> 1
        else -> 0
    }
}

/**
 * Null or an unknown label gives 0, the same index as division1.
 */
fun Context.divisionIndex(division:String?):Int{
    return when (division) {
        getString(R.string.division1) -> 0
        getString(R.string.division2) -> 1
        getString(R.string.division3) -> 2
        getString(R.string.division4) -> 3
        getString(R.string.division5) -> 4
        getString(R.string.division6) -> 5
        else -> 0
    }
}

// "1min10s" -> 70
fun String.parseDuration(time:String):Int{
    // Minutes are the digits before the minute unit, and seconds are the digits between the minute
    // unit and the second unit: "1min10s" gives 60 + 10. A non-numeric part makes toInt throw
    // NumberFormatException.
    var minIndex = 0
    var minute = 0
    if (time.contains(getString2(R.string.short_min))) {
        minIndex = time.indexOf(getString2(R.string.short_min))
        val minStr = time.substring(0, minIndex)
        minute = minStr.toInt() * 60
    }

    var second = 0
    if (time.contains(getString2(R.string.short_second))) {
        val secondIndex = time.indexOf(getString2(R.string.short_second))
        // Seconds start right after the minute unit, or at index 0 when no minute part was found.
        val start = if (minIndex == 0) 0 else minIndex + (getString2(R.string.short_min)).length
        val secondStr = time.substring(start, secondIndex)
        second = secondStr.toInt()
    }

    val total = second + minute
    return total
}

// 70 -> "1min10s"
fun formatDuration(second: Int): String {
    val buffer = StringBuffer()
    // Zero is written as zero minutes, not as an empty string.
    if (second == 0) {
        buffer.append("0${getString2(R.string.short_min)}")
        return buffer.toString()
    }
    val minute = second / 60
    val s = second % 60
    // Parts equal to zero are left out: 120 gives "2min" and 5 gives "5s".
    if (minute > 0) {
        buffer.append(minute).append(getString2(R.string.short_min))
    }

    if (s > 0) {
        buffer.append(s).append(getString2(R.string.short_second))
    }

    return buffer.toString()
}

/**
 * Refreshes the plan through the repository resolved from Koin and returns the URL of the first
 * resource. A null URL gives noPlanError, and so does any exception while refreshing or indexing
 * the resources; the exception is only logged.
 */
suspend fun getBannerUrl(): String {
    val trainRepo = GlobalContext.get().get<TrainPlanRepository>()
    return try {
        val plan = trainRepo.refreshPlanInstance()
        val fontUrl = plan.resources?.get(0)?.url
        fontUrl ?: noPlanError
    } catch (e: Exception) {
        Timber.d("getPlanUrl Ex:${e}")
        noPlanError
    }
}

//训练方案偏好
fun getUserPrefs(): SharedPreferences {
    // Preferences are named by user id, falling back to "default" when the id is empty, so the
    // stored flags are kept per account.
    val key = UserSession.instance.userId.ifEmpty { "default" }
    return NamedPreferences.of(key)
}

/**
 * Uses the default locale, so the decimal separator may be a comma; 3.14159 gives "3.1". The %f
 * conversion needs a Float, Double or BigDecimal value.
 */
fun formatOneDecimal(number: Number): String {
    return String.format("%.1f", number)
}

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level function, which has
 * the same parameter list.
 */
@JvmName("formatOneDecimalOf")
fun Number.formatOneDecimal(): String = formatOneDecimal(this)

val Number.formatOneDecimal: String get() = formatOneDecimal(this)
