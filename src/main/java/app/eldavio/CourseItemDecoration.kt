/*
 * Gives each list item a 15 dp inset on the left, right and bottom, and adds the same top inset
 * only to the item at layout position 0, so neighbouring items end up one 15 dp gap apart.
 */
package app.eldavio

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.android.ui.DensityUtils

class CourseItemDecoration: RecyclerView.ItemDecoration(){
  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    // Only the first item gets a top margin
    if (parent.getChildLayoutPosition(view) == 0){
      outRect.set(DensityUtils.dp2px(15.0f), DensityUtils.dp2px(15.0f), DensityUtils.dp2px(15.0f), DensityUtils.dp2px(15.0f))
    }else{
      outRect.set(DensityUtils.dp2px(15.0f), 0, DensityUtils.dp2px(15.0f), DensityUtils.dp2px(15.0f))
    }
  }
}
