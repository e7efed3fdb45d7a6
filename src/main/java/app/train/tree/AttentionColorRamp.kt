/*
 * Maps an attention value to a color by blending linearly between neighbouring entries of colors
 * at stops 0, 35 and 80; values below 0 get the first color, 80 or more the last.
 */
package app.train.tree

import android.animation.ArgbEvaluator

/**
 * 根据专注度计算颜色
 */
internal object AttentionColorRamp {

    private val colors = intArrayOf(
        0xff59bcff.toInt(),
        0xffffd459.toInt(),
        0xffff6f59.toInt()
    )

    private val stops = floatArrayOf(
        0f, 35f, 80f
    )

    fun colorForAttention(attention: Float): Int {
        var currentColor = colors[colors.size - 1]
        for (i in stops.indices) {
            if (attention < stops[i]) {
                if (i == 0) {
                    currentColor = colors[i]
                } else {
                    // For 50, the first stop above it is 80, so the fraction (50-35)/(80-35)≈0.33
                    // blends colors[1] toward colors[2].
                    currentColor = ArgbEvaluator().evaluate(
                        (attention - stops[i - 1]) / (stops[i] - stops[i - 1]),
                        colors[i - 1],
                        colors[i]
                    ) as Int
                }
                break
            }
        }

        return currentColor
    }

}
