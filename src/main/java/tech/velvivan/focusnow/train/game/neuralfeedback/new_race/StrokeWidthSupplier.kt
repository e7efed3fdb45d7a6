package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import app.android.ui.h_2

class StrokeWidthSupplier(private val context: Context) : () -> Float {
    override fun invoke(): Float {
        // DashBoard also insets the arc rectangle by half this width.
        return h_2.d(context, 18f)
    }
}
