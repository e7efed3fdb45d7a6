package tech.velvivan.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

/**
 * A list adapter for one row layout: [onBind] fills a row from its item, with the row's views
 * reachable through the holder.
 */
open class SimpleListAdapter<T : Any>(
    @LayoutRes private val layoutRes: Int,
    private val onBind: Holder.(T) -> Unit
) : ListAdapter<T, SimpleListAdapter.Holder>(EqualsDiff<T>()) {

    class Holder(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer

    private var onCreate: Holder.() -> Unit = {}

    /**
     * Runs once on each new row holder, e.g. to set listeners.
     */
    fun bindEvent(action: Holder.() -> Unit): SimpleListAdapter<T> {
        onCreate = action
        return this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)).apply(onCreate)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.onBind(getItem(position))
    }

    private class EqualsDiff<T : Any> : DiffUtil.ItemCallback<T>() {
        override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem

        @Suppress("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    }
}
