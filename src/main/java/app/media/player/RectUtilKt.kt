/*
 * Scales a Rect's edges in place, rounding positive values to the nearest integer by adding 0.5
 * before truncation.
 */
package app.media.player

import android.graphics.Rect

fun Rect.scaleRect(scale: Float) {
    if (scale != 1f) {
        left = (left * scale + 0.5f).toInt()
        top = (top * scale + 0.5f).toInt()
        right = (right * scale + 0.5f).toInt()
        bottom = (bottom * scale + 0.5f).toInt()
    }
}
