/*
 * Declares one method that attaches a tap action and color to a text range.
 */
package app.spannable

interface ClickActionSpannable {
    fun setLocalClickAction(
        text: CharSequence,
        start: Int,
        end: Int,
        textColor: Int? = null,
        action: (() -> Unit)? = null
    )
}
