package tech.velvivan.focusnow.homework.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.ui.effects.AttentionGradientDrawable

/**
 * The default-theme background of a homework session: the attention gradient at its resting
 * (lowest) colours.
 */
class AttentionBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val gradient = AttentionGradientDrawable()

    init {
        background = gradient
    }
}
