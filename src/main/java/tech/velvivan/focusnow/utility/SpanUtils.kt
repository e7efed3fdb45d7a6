/*
 * Text goes into one SpannableStringBuilder. Each append moves start to the old length, and each
 * style call spans from start to the current end, so a style covers only the most recent append.
 * create and build return that same builder, so later calls still change text already handed out.
 */
package tech.velvivan.focusnow.utility

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.os.Build

/**
 * Builds styled text piece by piece: each setter styles the text appended just before it.
 */
class SpanUtils {

    private val builder = SpannableStringBuilder()

    /**
     * Start of the last appended piece; setters style from here to the end.
     */
    private var start = 0

    /**
     * Example: after append("ab") and then append("cd"), start is 2, and a following
     * setForegroundColor colours only "cd".
     */
    fun append(text: CharSequence): SpanUtils {
        start = builder.length
        builder.append(text)
        return this
    }

    fun appendLine(): SpanUtils = append(LINE_SEPARATOR)

    fun newLine(): SpanUtils = appendLine()

    fun setFontSize(size: Int, isSp: Boolean = false): SpanUtils =
        setSpan(AbsoluteSizeSpan(size, isSp))

    fun setFontSizePx(size: Int): SpanUtils = setFontSize(size, false)

    fun setForegroundColor(color: Int): SpanUtils = setSpan(ForegroundColorSpan(color))

    fun foregroundColor(color: Int): SpanUtils = setForegroundColor(color)

    fun setUnderline(): SpanUtils = setSpan(UnderlineSpan())

    fun underline(): SpanUtils = setUnderline()

    /**
     * TypefaceSpan with a Typeface needs API 28. On earlier versions, only the typeface's bold or
     * italic style is applied, not the font face.
     */
    fun setTypeface(typeface: Typeface): SpanUtils =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setSpan(TypefaceSpan(typeface))
        } else {
            setSpan(StyleSpan(typeface.style))
        }

    fun create(): SpannableStringBuilder = builder

    fun build(): SpannableStringBuilder = create()

    private fun setSpan(span: Any): SpanUtils {
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later exactly at either edge does not take
        // the style. If no text has been appended yet, start and length are both 0 and the span is
        // empty.
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    companion object {
        private const val LINE_SEPARATOR = "\n"
    }
}
