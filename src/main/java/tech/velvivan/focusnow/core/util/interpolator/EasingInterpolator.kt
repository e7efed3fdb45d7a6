/*
 * Turns linear progress into QUINT_IN_OUT eased progress.
 */
package tech.velvivan.focusnow.core.util.interpolator

import android.view.animation.Interpolator

/** Maps animation progress 0..1 through the given easing curve. */
class EasingInterpolator(private val type: EasingType) : Interpolator {

    override fun getInterpolation(input: Float): Float = when (type) {
        // 0.25 gives 16 × 0.25^5 ≈ 0.016; 0.75 gives t = 0.5 and ≈ 0.984; both halves give 0.5 at
        // 0.5.
        EasingType.QUINT_IN_OUT -> if (input < 0.5f) {
            16f * input * input * input * input * input
        } else {
            val t = -2f * input + 2f
            1f - t * t * t * t * t / 2f
        }
    }
}
