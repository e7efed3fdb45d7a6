/*
 * Puts the theme's list divider after each row of a RecyclerView. getItemOffsets reserves a gap
 * after a row and onDraw paints the divider into that gap, both asking hasDivider for the same
 * rows. A theme without a divider leaves rows unspaced and undrawn.
 */
package app.divider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider between the rows of a vertical or horizontal list; after the
 * last row only when includeLastItem is true.
 */
class DividerItemDecoration(
    context: Context,
    private val orientation: Int,
    private val includeLastItem: Boolean = true
) : RecyclerView.ItemDecoration() {

    /**
     * The TypedArray is recycled right after reading; the drawable may be null.
     */
    private val divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)
        it.recycle()
        drawable
    }

    private fun hasDivider(parent: RecyclerView, view: View): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // With 5 items and includeLastItem false, positions 0 to 3 get a divider and 4 does not;
        // rows with no adapter position get none.
        return position != RecyclerView.NO_POSITION && (includeLastItem || position < count - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        if (!hasDivider(parent, view)) return
        // Any orientation other than VERTICAL is treated as horizontal and gets a right-hand gap.
        if (orientation == RecyclerView.VERTICAL) outRect.set(0, 0, 0, d.intrinsicHeight)
        else outRect.set(0, 0, d.intrinsicWidth, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(parent, child)) continue
            if (orientation == RecyclerView.VERTICAL) {
                val top = child.bottom
                // The divider sits just below the row, in the reserved gap, spanning the width
                // inside the padding.
                d.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + d.intrinsicHeight)
            } else {
                val left = child.right
                d.setBounds(left, parent.paddingTop, left + d.intrinsicWidth, parent.height - parent.paddingBottom)
            }
            d.draw(c)
        }
    }
}
