/*
 * Gives each grid item a bottom gap of spacing, except items in the last row, using the itemCount
 * and spanCount passed to the constructor rather than the adapter's count.
 */
package app.event.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(val spacing: Int, val spanCount: Int, val itemCount: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildLayoutPosition(view)
        // endLine is the first position of the last row: 6 items in 3 columns gives 3, and 7 items
        // gives 6, so only position 6 loses its gap.
        val offset = if (itemCount % spanCount == 0) {
            val endLine = spanCount * (itemCount / spanCount - 1)
            if (position < itemCount && (position >= endLine)) {
                0
            } else {
                spacing
            }
        } else {
            val endLine = spanCount * (itemCount / spanCount)
            if (position < itemCount && (position >= endLine)) {
                0
            } else {
                spacing
            }
        }
        outRect.bottom = offset
    }
}
