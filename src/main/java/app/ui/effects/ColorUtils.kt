/*
 * Packs RGB channels into opaque ARGB ints, unpacks them, and linearly blends one channel with
 * rounding. Channels must be 0..255, or they spill into neighbouring bytes.
 */
package app.ui.effects

import kotlin.math.roundToInt

internal object ColorUtils {

    fun unpackRgb(color: Int): List<Int> {
        val red = color and 0xff0000 shr 16
        val green = color and 0xff00 shr 8
        val blue = color and 0x0000ff
        return listOf(red, green, blue)
    }

    fun packRgb(red: Int, green: Int, blue: Int): Int {
        return -0x1000000 + red * 0x10000 + green * 0x100 + blue
    }

    fun packRgbArray(matchGroups: IntArray): Int {
        return packRgb(matchGroups[0], matchGroups[1], matchGroups[2])
    }

    fun lerpChannel(fraction: Double, start: Int, end: Int) =
        (start + (end - start) * fraction).roundToInt()
}
