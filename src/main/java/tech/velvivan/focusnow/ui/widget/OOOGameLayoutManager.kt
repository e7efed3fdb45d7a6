package tech.velvivan.focusnow.ui.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * Grid for the odd-one-out game cells; scrolling can be switched off so the grid stays fixed.
 */
class OOOGameLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun canScrollVertically(): Boolean = scrollEnabled && super.canScrollVertically()

    override fun canScrollHorizontally(): Boolean = scrollEnabled && super.canScrollHorizontally()
}
