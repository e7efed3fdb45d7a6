package tech.velvivan.focusnow.component.calendarview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import java.util.Calendar as JavaCalendar

/**
 * The current month as a grid, seven days a row starting on Sunday. Each day cell is drawn by the subclass:
 * onDrawSelected for the tapped day, onDrawScheme for a day with marks, then onDrawText. Marks come
 * from setSchemeDate, keyed by SchemeDate.toString().
 */
abstract class MonthView(context: Context) : View(context) {

    protected var itemWidth = 0
    protected var itemHeight = 0

    private val year: Int
    private val month: Int
    private var schemeDates: Map<String, SchemeDate> = emptyMap()
    private var selectedDay = 0

    init {
        val now = JavaCalendar.getInstance()
        year = now.get(JavaCalendar.YEAR)
        month = now.get(JavaCalendar.MONTH) + 1
    }

    fun setSchemeDate(map: Map<String, SchemeDate>) {
        schemeDates = map
        invalidate()
    }

    private fun firstDayOffset(): Int {
        val c = JavaCalendar.getInstance()
        c.set(year, month - 1, 1)
        return c.get(JavaCalendar.DAY_OF_WEEK) - JavaCalendar.SUNDAY
    }

    private fun daysInMonth(): Int {
        val c = JavaCalendar.getInstance()
        c.set(year, month - 1, 1)
        return c.getActualMaximum(JavaCalendar.DAY_OF_MONTH)
    }

    private fun rows() = (firstDayOffset() + daysInMonth() + 6) / 7

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val cell = width / 7
        setMeasuredDimension(width, resolveSize(cell * rows(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        itemWidth = width / 7
        itemHeight = height / rows().coerceAtLeast(1)
        val offset = firstDayOffset()
        for (d in 1..daysInMonth()) {
            val index = offset + d - 1
            val x = (index % 7) * itemWidth
            val y = (index / 7) * itemHeight
            val date = SchemeDate().apply {
                year = this@MonthView.year
                month = this@MonthView.month
                day = d
            }
            val schemes = schemeDates[date.toString()]?.schemes
            date.setSchemes(schemes)
            val hasScheme = !schemes.isNullOrEmpty()
            val isSelected = d == selectedDay
            // A subclass returning true from onDrawSelected still gets its scheme drawn.
            val drawScheme = !isSelected || onDrawSelected(canvas, date, x, y, hasScheme)
            if (hasScheme && drawScheme) onDrawScheme(canvas, date, x, y)
            onDrawText(canvas, date, x, y, isSelected, hasScheme)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && itemWidth > 0 && itemHeight > 0) {
            val index = (event.y.toInt() / itemHeight) * 7 + event.x.toInt() / itemWidth
            val day = index - firstDayOffset() + 1
            if (day in 1..daysInMonth()) {
                selectedDay = day
                invalidate()
            }
        }
        return true
    }

    protected abstract fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean

    protected abstract fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int)

    protected abstract fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, isSelected: Boolean, hasScheme: Boolean)
}
