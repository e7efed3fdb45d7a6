/*
 * Derives chart data, averages, rewards and a duration from an EEG recording's attention samples.
 * attentionValuesForChart builds one value per second of the recording span, padding gaps between
 * timestamps and after the last sample. attentionValuesArray and calculateReward both build on it,
 * while the averages read the raw samples and return 0.0 when there are none.
 */
package tech.velvivan.focusnow.domain.model.course

import timber.log.Timber
import kotlin.math.min
import kotlin.math.roundToInt

fun EEGData.attentionValuesArray(): FloatArray {
    return attentionValuesForChart().toFloatArray()
}

fun EEGData.attentionValuesForChart(useMock: Boolean = true, minValue: Float = 3.0f): List<Float> {
    val result = mutableListOf<Float>()
    val dataTimestamps = dataTimestamps.toList()
    // One point per second of span, rounded, so a 10.4 s span expects 10 points.
    val expectCount = ((endTimestamp - startTimestamp) * 1f / 1_000).roundToInt()

    // Attention value at the given index, clamped to at least minValue
    fun attentionData(index: Int): Float = if (attentionData[index] < minValue) {
        minValue
    } else {
        attentionData[index].toFloat()
    }

    //补齐缺失数据点
    var lastValue = 0.0f
    var lastTime = 1_000L
    dataTimestamps.forEachIndexed { i, timestamp ->
        while (timestamp > lastTime + 800 && result.size + dataTimestamps.size - i < expectCount) {
            if (useMock) {
                result.add(lastValue)
            } else {
                result.add(0.0f)
            }
            lastTime += 1_000L
        }

        if (i >= 0 && i < attentionData.size && result.size < expectCount) {
            val value = attentionData(i)
            result.add(value)
            lastValue = value
            lastTime = timestamp + 1_000L
        }
    }
    if (endTimestamp == 0L && startTimestamp == 0L || result.size >= expectCount) {
        return result
    }
    val endExpect = endTimestamp - startTimestamp
    // Tail padding runs only for spans under three hours; longer spans are logged and returned
    // short.
    if (endExpect < 3 * 3600_000) {
        while (lastTime < endExpect - 800 && result.size < expectCount) {
            if (useMock) {
                result.add(lastValue)
            } else {
                result.add(0.0f)
            }
            lastTime += 1_000L
        }
    } else {
        Timber.e("too big endExpect $endExpect")
    }

    return result
}

fun EEGData.averageAttentionValue(): Double = if (this.attentionData.isEmpty()) {
    0.0
} else {
    // Zero and negative samples are left out, and if none remain the average is 0.0.
    this.attentionData.filter { it > 0.0 }.takeIf { it.isNotEmpty() }?.average() ?: 0.0
}

fun EEGData.calculateReward(
    maxReward: Int,
    minReward: Int
): Int {
    // Uses zero-filled padding with no floor; each value is divided by 80 and capped at 1, so 40
    // counts as 0.5.
    val average = this.attentionValuesForChart(false, 0.0f)
        .map { min(1f, it / 80f) }
        .average()
        .takeIf { !it.isNaN() } ?: 0.0
    // With min 10, max 20 and average 0.5 this gives 15.
    val value = minReward + (maxReward - minReward) * average
    return value.roundToInt()
}

fun EEGData.duration(): Int {
    val durationMillis = endTimestamp - startTimestamp
    // Spans of three hours or more report a fixed 1500 seconds.
    return if (durationMillis < 3 * 3600_000) (durationMillis / 1_000).toInt() else 1500
}

fun EEGData.isEmpty(): Boolean = attentionData.isEmpty()

fun EEGDataWithCourseId.averageAttentionValue(): Double = if (this.attentionData.isEmpty()) {
    0.0
} else {
    attentionData.average()
}
