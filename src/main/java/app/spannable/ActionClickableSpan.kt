/*
 * Underlines a clickable text span, recolors it when a color is given, and on tap runs the
 * optional action and then redraws the widget.
 */
package app.spannable

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt

class ActionClickableSpan(
    val action: (() -> Unit)? = null,
    @ColorInt val textColor: Int?
) : ClickableSpan() {

    override fun onClick(widget: View) {
        action?.invoke()
        widget.invalidate()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // A null color keeps the paint color set by the superclass.
        textColor?.let { ds.color = it }
        ds.isUnderlineText = true
    }
}
