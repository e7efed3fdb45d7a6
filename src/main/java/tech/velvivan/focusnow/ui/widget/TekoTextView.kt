/*
 * Every instance takes one shared Typeface, loaded from the font file in assets on first use and
 * kept in the companion's cached field for later views.
 */
package tech.velvivan.focusnow.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView drawn in the Teko number font (assets/fonts/Teko.ttf), used for scores and counts.
 */
class TekoTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        typeface = teko(context)
    }

    companion object {
        private var cached: Typeface? = null

        /**
         * The font is read from the application context's assets, so the cached result does not
         * depend on which screen first asked for it.
         */
        fun teko(context: Context): Typeface =
            cached ?: Typeface.createFromAsset(context.applicationContext.assets, "fonts/Teko.ttf")
                .also { cached = it }
    }
}
