/*
 * Builds the paint for the gauge's centred value label, using the bundled Teko font at 50 dp. The
 * 2 dp stroke width only takes effect when the caller switches the style to stroke for the outline
 * pass.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import app.android.ui.DensityUtils

class TextPaintFactory(private val context: Context) : () -> Paint {
    override fun invoke(): Paint {
        return Paint().apply {
            typeface = Typeface.createFromAsset(context.assets, "fonts/Teko.ttf")
            textSize = DensityUtils.dpToPx(context, 50f)
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
            strokeWidth = DensityUtils.dpToPx(context, 2f)
        }
    }
}
