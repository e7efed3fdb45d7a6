/*
 * Lays out one month as a grid of seven columns, Sunday first. setMonth rebuilds the day list, the
 * first day's column and the focus row, and attaches marks by looking each day's yyyyMMdd text up
 * in the scheme map. onMeasure and onDraw derive the grid from these values. While collapsed, the
 * height shrinks to one row and only the focus row is drawn, at the top. Subclasses draw the marks
 * and numbers through the abstract hooks.
 */
package tech.velvivan.focusnow.component.calendarview

import android.content.Context
import android.graphics.Canvas
import android.view.View
import app.android.ui.DensityUtils

/**
 * The days of one month in rows of a week, Sunday first; each cell is itemWidth by itemHeight.
 * A subclass draws a day's marks, its number and its selection. When collapsed only the week
 * of the focus day (today, or the 1st in other months) is shown.
 */
abstract class MonthView(context: Context) : View(context) {
    /**
     * A seventh of the measured width, so 0 until the first measure.
     */
    var itemWidth = 0
        private set
    val itemHeight = DensityUtils.dpToPxInt(context, 44f)

    private var days: List<SchemeDate> = emptyList()
    private var firstColumn = 0
    private var focusRow = 0
    var collapsed = false
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Ceiling of (leading blanks + days) / 7: a 31-day month starting on a Saturday (column 6)
     * gives (6 + 31 + 6) / 7 = 6 rows.
     */
    val rowCount: Int get() = (firstColumn + days.size + 6) / 7

    fun setMonth(year: Int, month: Int, schemes: Map<String, SchemeDate>) {
        val today = java.util.Calendar.getInstance()
        // clear() drops the current time fields; month - 1 because java.util.Calendar months start
        // at 0.
        val cal = java.util.Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
        // DAY_OF_WEEK is 1 for Sunday, so Sunday maps to column 0.
        firstColumn = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1
        val count = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
        days = (1..count).map { d ->
            SchemeDate().apply {
                this.year = year
                this.month = month
                day = d
                isCurrentDay = year == today.get(java.util.Calendar.YEAR) &&
                    month == today.get(java.util.Calendar.MONTH) + 1 &&
                    d == today.get(java.util.Calendar.DAY_OF_MONTH)
                // The key comes from toString on this day, so year, month and day must already be
                // set above this line.
                schemes[toString()]?.schemes?.let { setSchemes(it) }
            }
        }
        // With no today in this month, indexOfFirst gives -1, which is raised to 0, the 1st.
        val focusIndex = days.indexOfFirst { it.isCurrentDay }.coerceAtLeast(0)
        // E.g. the 1st in column 3 and today the 10th (index 9): (3 + 9) / 7 = row 1, the second
        // week.
        focusRow = (firstColumn + focusIndex) / 7
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        itemWidth = width / 7
        setMeasuredDimension(width, itemHeight * if (collapsed) 1 else rowCount)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        days.forEachIndexed { index, day ->
            val row = (firstColumn + index) / 7
            // Collapsed, every other row is skipped and the focus row is drawn at y 0.
            if (collapsed && row != focusRow) return@forEachIndexed
            val x = ((firstColumn + index) % 7) * itemWidth
            val y = (if (collapsed) 0 else row) * itemHeight
            val hasScheme = day.hasScheme()
            if (hasScheme) onDrawScheme(canvas, day, x, y)
            onDrawText(canvas, day, x, y, false, hasScheme)
        }
    }

    protected abstract fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int)

    protected abstract fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, isSelected: Boolean, hasScheme: Boolean)

    protected abstract fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean
}
