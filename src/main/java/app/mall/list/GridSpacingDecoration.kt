/*
 * Pads items of a two-column grid so outer edges get 15f.dp and inner edges 7.5f.dp each, which
 * makes every gap between neighbours 15f.dp.
 */
package app.mall.list

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.android.ui.dp

class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        //获取view的位置
        val itemPosition: Int = parent.getChildLayoutPosition(view)
        //两列网格，偶数位置为左列
        if (itemPosition % 2 == 0) {
            // Only positions 0 and 1 form the top row, so only they take the full 15f.dp top;
            // later rows add 7.5f.dp to the 7.5f.dp bottom above them.
            outRect.set(
                15f.dp, if (itemPosition == 0) 15f.dp else 7.5f.dp,
                7.5f.dp, 7.5f.dp
            );
        } else {
            outRect.set(
                7.5f.dp, if (itemPosition == 1) 15f.dp else 7.5f.dp,
                15f.dp, 7.5f.dp
            );
        }
    }
}
