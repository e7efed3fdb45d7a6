/*
 * Sorts attention scores into low, medium and high bands and picks a color for each band.
 */
package app.attention

val thresholds = doubleArrayOf(0.0, 35.0, 65.0, 100.0)

fun Number.isHigh() = toDouble().let { it > (thresholds[2]) && it <= (thresholds[3]) }

fun Number.isLow() = toDouble().let { it <= (thresholds[1]) }

fun Number.isMedium() = toDouble().let { it > (thresholds[1]) && it <= (thresholds[2]) }

val colors = intArrayOf(0xFFE0E0E0.toInt(), 0xFF457CFD.toInt(), 0xFFFF9D4B.toInt(), 0xFFFA3A00.toInt())

/**
 * The first threshold n doesn't exceed picks the color: 50 passes 0 and 35 and stops at 65, giving
 * colors[2]; n ≤ 0 gives colors[0].
 */
fun colorFor(n: Double): Int {
  for (i in thresholds.indices) {
    if (n <= thresholds[i]) { return colors[i] }
  }
  return colors.last()
}

fun colorForFloat(n: Float): Int {
  for (i in thresholds.indices) {
    if (n <= thresholds[i]) { return colors[i] }
  }
  return colors.last()
}
