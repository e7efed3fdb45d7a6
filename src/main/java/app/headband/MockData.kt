/*
 * Supplies attention sample sequences for a mock mode and keeps the selected mode index in
 * NamedPreferences.
 */
package app.headband

import androidx.core.content.edit
import app.context.NamedPreferences

private val highSamples: Array<Double> by lazy { arrayOf(10.0, 15.0, 20.0, 25.0, 20.0, 15.0, 10.0, 0.5, 1.0, 1.5, 1.0, 0.5, 4.0, 8.0) }

private val lowSamples: Array<Double> by lazy { arrayOf(85.0, 20.0, 35.0, 45.0, 55.0, 65.0, 75.0, 15.0, 35.0, 45.0, 55.0, 65.0, 85.0, 10.0) }

private val singleSample: Array<Double> by lazy { arrayOf(81.0) }

/**
 * mockMode indexes this array: 0 is the single sample, 1 highSamples, 2 lowSamples.
 */
val allSamples: Array<Array<Double>> by lazy { arrayOf(singleSample, highSamples, lowSamples) }

val modeNames: Array<String> by lazy { arrayOf("high attention mode", "low attention mode", "wave attention mode")}

var mockMode: Int
  get() = NamedPreferences.prefs.getInt("mock_mode", 0)
  set(value) {
    // Negative values are dropped; values past the end wrap, so 4 stores 4 % 3 = 1.
    if (value >=0) {
      NamedPreferences.prefs.edit { putInt("mock_mode", if (value >= allSamples.size) value % allSamples.size else value) }
    }
  }
