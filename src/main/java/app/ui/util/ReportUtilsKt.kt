/*
 * Builds attention-report values: it sorts attention samples into three levels, maps localised
 * result and division strings to numbers, and formats counts as minute and second text.
 */
package app.ui.util

import android.content.Context
import app.attention.AttentionLevel
import app.common2.getString as getString2
import app.train.chain.DurationProportion
import tech.velvivan.focusnow.R

internal fun Context.countAttentionLevels(attentions: List<Float>): DurationProportion {
    var impact = 0
    var subtle = 0
    var distracted = 0
    // Values outside the HIGH and MEDIUM ranges, including NaN, count as distracted. Each count is
    // later formatted as a number of seconds.
    attentions.forEach {
        // ranges are open at the lower bound and closed at the upper bound
        when {
            it > AttentionLevel.HIGH.min && it <= AttentionLevel.HIGH.max -> {
                impact++
            }
            it > AttentionLevel.MEDIUM.min && it <= AttentionLevel.MEDIUM.max -> {
                subtle++
            }
            else -> {
                distracted++
            }
        }
    }
    return DurationProportion(
        impact.formatDuration(),
        subtle.formatDuration(),
        distracted.formatDuration()
    )
}

/**
 * Matching is against the current locale's strings; two labels share 3, no label gives 2, and null
 * or unknown text gives 0.
 */
internal fun Context.resultToScore(result: String?) = when (result) {
    getString(R.string.result_excellent) -> 5
    getString(R.string.result_fine) -> 4
    getString(R.string.result_medium), getString(R.string.result_general) -> 3
    getString(R.string.result_bad) -> 1
    else -> 0
}

/**
 * Unknown or null text returns 0, the same as division1.
 */
internal fun Context.divisionToIndex(division: String?): Int = when (division) {
    getString(R.string.division1) -> 0
    getString(R.string.division2) -> 1
    getString(R.string.division3) -> 2
    getString(R.string.division4) -> 3
    getString(R.string.division5) -> 4
    getString(R.string.division6) -> 5
    else -> 0
}

/**
 * 125 becomes 2 minutes plus 5 seconds; 60 gives minutes only; 0 gives "0" plus the minute unit;
 * negative values give an empty string.
 */
internal fun Int.formatDuration() = StringBuffer().run {
    when {
        this@formatDuration == 0 -> append("0${getString2(R.string.short_min)}")
        else -> this@formatDuration.run {
            val minutes = this / 60
            val seconds = this % 60
            if (minutes > 0) {
                append(minutes)
                append(getString2(R.string.short_min))
            }
            if (seconds > 0) {
                append(seconds)
                append(getString2(R.string.short_second))
            }
        }
    }
    toString()
}
