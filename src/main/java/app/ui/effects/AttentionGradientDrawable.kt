/*
 * Draws a two-colour gradient, top-left to bottom-right, whose two ends slide along a four-colour
 * palette as progress moves from 0 to 100. Setting progress clamps the value, then updateColors
 * maps it to a palette fraction for each end, colorAt blends between the surrounding stops, and
 * the drawable is invalidated. The start colour stays at the first palette entry up to 20, and the
 * end colour reaches the last entry at 80.
 */
package app.ui.effects

import android.graphics.drawable.GradientDrawable

internal class AttentionGradientDrawable : GradientDrawable() {

    private val palette by lazy {
        arrayOf(
            intArrayOf(23, 43, 136),
            intArrayOf(77, 197, 145),
            intArrayOf(255, 194, 120),
            intArrayOf(247, 94, 54)
        )
    }

    private val stops by lazy {
        arrayOf(0.0, 0.3, 0.65, 1.0)
    }

    var progress: Double = 0.0
        set(value) {
            // Out-of-range input is clamped, so -5 becomes 0 and 130 becomes 100; colours are
            // recomputed and a redraw is requested only when the clamped value actually changes.
            val newValue = when {
                value < 0 -> 0.0
                value > 100 -> 100.0
                else -> value
            }
            if (field != newValue) {
                field = newValue
                updateColors()
                invalidateSelf()
            }
        }

    var startColor = 0
    var endColor = 0

    /**
     * The colours are set once here so the drawable shows the first palette colours before
     * progress is ever assigned.
     */
    init {
        orientation = Orientation.TL_BR
        updateColors()
    }

    // interpolates the palette colour for a fraction in [0, 1] between the surrounding stops
    private fun colorAt(fraction: Double): Int {
        var colorAtStart: IntArray = intArrayOf(0, 0, 0)
        var colorAtEnd: IntArray = intArrayOf(0, 0, 0)
        var f: Double = 0.0
        // The fraction must lie in [0, 1], which updateColors guarantees. A value of 0.0 matches
        // stops[0] exactly, so index - 1 is never read. For 0.5 the first larger stop is 0.65, so
        // f = (0.5 - 0.3) / 0.35 ≈ 0.571, blending palette[1] toward palette[2].
        for ((index, stop) in stops.withIndex()) {
            if (fraction == stop) {
                return ColorUtils.packRgbArray(palette[index])
            } else if (fraction <= stop) {
                colorAtStart = palette[index - 1]
                colorAtEnd = palette[index]
                val start = stops[index - 1]
                val end = stops[index]
                f = (fraction - start) / (end - start)
                break
            }
        }
        val red = ColorUtils.lerpChannel(f, colorAtStart[0], colorAtEnd[0])
        val green = ColorUtils.lerpChannel(f, colorAtStart[1], colorAtEnd[1])
        val blue = ColorUtils.lerpChannel(f, colorAtStart[2], colorAtEnd[2])
        return ColorUtils.packRgbArray(intArrayOf(red, green, blue))
    }

    private fun updateColors() {
        startColor = if (progress <= 20) {
            ColorUtils.packRgbArray(palette[0])
        } else {
            // At progress 50 the start fraction is 30 / 80 = 0.375 and the end fraction below is
            // 50 / 80 = 0.625, so the end always runs ahead of the start.
            val fraction = (progress - 20) / 80
            colorAt(fraction)
        }

        endColor = if (progress >= 80) {
            ColorUtils.packRgbArray(palette[palette.size - 1])
        } else {
            val fraction = progress / 80
            colorAt(fraction)
        }

        colors = intArrayOf(startColor, endColor)
    }
}
