/*
 * A centered text view that makes one character range of its text tappable. setLocalClickAction
 * wraps the given text in a SpannableString and puts a clickable span over start to end. It then
 * turns on link movement so taps reach that span, and replaces the view's text.
 */
package tech.velvivan.focusnow.login.widget

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import app.spannable.ActionClickableSpan
import app.spannable.ClickActionSpannable as ISpecialLocalClickOption

class SpecialPositionLinkTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr),
    ISpecialLocalClickOption {
    init {
        gravity = Gravity.CENTER
    }

    override fun setLocalClickAction(
        charSequence: CharSequence,
        start: Int,
        end: Int,
        color: Int?,
        clickAction: (() -> Unit)?
    ) {
        gravity = Gravity.CENTER
        val spannableString = SpannableString(charSequence)
        // The callback runs only while the view is attached, so a tap arriving after the view
        // leaves the window does nothing; a null clickAction makes the span inert.
        val clickableSpan = ActionClickableSpan(action = {
            if (isAttachedToWindow) {
                clickAction?.invoke()
            }
        }, color)
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the span receives no touch events and taps are ignored.
        movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background normally drawn over the span while it is
        // pressed.
        highlightColor = Color.TRANSPARENT
        text = spannableString
    }
}
