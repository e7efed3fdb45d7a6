package app.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A click on view hands the action the item the holder shows at that moment. Clicks while the
 * holder has no adapter position are ignored.
 */
fun <T> ItemViewHolder<T>.setItemClickListener(view: View, action: (T) -> Unit) {
    view.setOnClickListener {
        val position = adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            action(adapter.getItemAt(position))
        }
    }
}

@JvmName("setItemClickListenerOf")
fun <T> setItemClickListener(holder: ItemViewHolder<T>, view: View, action: (T) -> Unit) =
    holder.setItemClickListener(view, action)
