package focus.app.pager

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * [PagerAdapter] that shows each page as a [View] built by [builders]
 * and cached by position.
 */
class ViewTabAdapter(
  private val titles: Array<CharSequence>,
  private val builders: (Int) -> View
) : PagerAdapter() {
  /**
   * Keyed by position and never cleared, so each builder runs at most once per position and a
   * destroyed view is re-added later.
   */
  private val cachedViews = SparseArray<View>()

  /**
   * Return the number of views available.
   */
  override fun getCount(): Int = titles.size

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val view = obtainView(position)
    container.addView(view)
    return view
  }

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    // The view is only taken out of the container; it stays cached for reuse.
    container.removeView(`object` as View)
  }

  override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

  private fun obtainView(position: Int): View {
    return cachedViews.get(position) ?: builders.invoke(position).also { view ->
      cachedViews.put(position, view)
    }
  }
}
