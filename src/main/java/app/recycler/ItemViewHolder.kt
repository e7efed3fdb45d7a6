/*
 * Holds one item view for ItemAdapter and caches child lookups by id, so findViewById runs once
 * per id. create either inflates a new view and stores the holder in that view's tag, or returns
 * the holder already stored in a reused view's tag. wrap takes a ready view and sets no tag.
 */
package app.recycler

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

class ItemViewHolder<T>(override val containerView: View, val adapter: ItemAdapter<T>) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {

    private val views = SparseArray<View>()

    private val root: View = containerView

    // Looks the view up once and serves it from the cache afterwards.
    fun <V : View> findView(id: Int): V {
        // A lookup that found nothing stores null, so it is tried again on the next call.
        if (views[id] == null) {
            views.put(id, root.findViewById<View>(id))
        }
        return views[id] as V
    }

    companion object {

        fun <T> create(
            context: Context, adapter: ItemAdapter<T>,
            convertView: View?, parent: ViewGroup,
            layoutRes: Int
        ): ItemViewHolder<T> =
            if (convertView == null) {
                LayoutInflater.from(context).inflate(layoutRes, parent, false).run {
                    ItemViewHolder<T>(this, adapter).also {
                        tag = it
                    }
                }
            } else {
                convertView.tag as ItemViewHolder<T>
            }

        fun <T> wrap(view: View, adapter: ItemAdapter<T>): ItemViewHolder<T> = ItemViewHolder(view, adapter)
    }

}
