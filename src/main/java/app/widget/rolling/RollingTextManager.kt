/*
 * Each position of the text becomes one column, built from a source and target character, a
 * character list and a direction chosen by charStrategy. Columns are reused only while the text
 * length stays the same, and each one is built with a reference to this manager. updateFontMetrics
 * has to run again after the paint changes, because it resets the width cache and the line
 * metrics. draw leaves the canvas translated by the total width of the columns.
 */
package app.widget.rolling

import android.graphics.Canvas
import android.graphics.Paint
import tech.velvivan.focusnow.component.rolingtextview.strategy.CharOrderStrategy
import tech.velvivan.focusnow.component.rolingtextview.strategy.Strategy
import kotlin.math.floor
import kotlin.math.max

/**
 * Keeps the RollingCharColumns of a RollingTextView: builds them for a new text (right-aligned
 * against the old one), moves them by the animation progress and draws them side by side.
 */
class RollingTextManager(private val textPaint: Paint) {

    /**
     * Widths depend on the paint, so this cache is emptied whenever the font metrics are read
     * again.
     */
    private val widthCache = HashMap<Char, Float>()
    private val columns = ArrayList<RollingCharColumn>()
    private val charOrders = ArrayList<List<Char>>()

    var charStrategy: CharOrderStrategy = Strategy.NormalAnimation()

    /** Height of one character line: the distance a column scrolls per character. */
    var step = 0f
        private set
    var textBaseline = 0f
        private set

    var currentText: CharSequence = ""
        private set

    init {
        updateFontMetrics()
    }

    fun updateFontMetrics() {
        widthCache.clear()
        val metrics = textPaint.fontMetrics
        // Font metrics measure upward as negative values. For example, top -30 and bottom 8 give a
        // step of 38 and a baseline 30 below the top of the line.
        step = metrics.bottom - metrics.top
        textBaseline = -metrics.top
        columns.forEach { it.updateWidths() }
    }

    fun measure(char: Char, paint: Paint): Float {
        // Char.MIN_VALUE marks an empty slot, which takes no width.
        if (char == Char.MIN_VALUE) return 0f
        return widthCache.getOrPut(char) { paint.measureText(char.toString()) }
    }

    fun addCharOrder(order: CharSequence) {
        charOrders.add(order.toList())
    }

    fun setText(target: CharSequence) {
        val source = currentText
        val length = max(source.length, target.length)
        val oldColumns = ArrayList(columns)
        columns.clear()
        for (i in 0 until length) {
            // Right-aligned: missing leading characters are the empty character.
            val s = source.getOrNull(i - (length - source.length)) ?: Char.MIN_VALUE
            val t = target.getOrNull(i - (length - target.length)) ?: Char.MIN_VALUE
            val (chars, direction) = charStrategy.findCharOrder(s, t, charOrders)
            val old = oldColumns.getOrNull(i - (length - oldColumns.size))
            // The old columns are kept only when their count equals the new length. Otherwise
            // every column is rebuilt from scratch.
            if (old != null && oldColumns.size == length) {
                old.updateChars(chars, direction)
                columns.add(old)
            } else {
                columns.add(RollingCharColumn(this, textPaint, chars, direction))
            }
        }
        currentText = target
    }

    /** Moves every column to the animation progress 0..1. */
    fun updateAnimation(progress: Double) {
        for (column in columns) {
            val last = column.changeCharList.size - 1
            // A column with one character or none has nothing to roll.
            if (last <= 0) continue
            val position = progress * last
            // For example, 5 characters at progress 0.5 give position 2.0, which is index 2 with
            // offset 0. The cap stops a progress above 1 from indexing past the last character.
            val index = floor(position).toInt().coerceAtMost(last)
            column.createState(index, position - index, progress)
        }
    }

    fun onAnimationEnd() {
        for (column in columns) {
            val last = column.changeCharList.size - 1
            // Puts each rolling column on its last character with no offset.
            if (last > 0) column.createState(last, 0.0, 1.0)
        }
    }

    fun currentWidth(): Float = columns.fold(0f) { sum, column -> sum + column.maxWidth }

    fun draw(canvas: Canvas) {
        for (column in columns) {
            column.draw(canvas)
            // The shifts add up, so the next column draws to the right of this one.
            canvas.translate(column.maxWidth, 0f)
        }
    }
}
