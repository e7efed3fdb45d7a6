/*
 * Supplies the stroke width of the gauge arc: 18 dp converted to pixels, read lazily.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import app.android.ui.DensityUtils

class StrokeWidthSupplier(private val context: Context) : () -> Float {
    override fun invoke(): Float {
        return DensityUtils.dpToPx(context, 18f)
    }
}
