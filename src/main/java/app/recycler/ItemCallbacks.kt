/*
 * Diffs items by equals alone, so a changed item counts as removed and inserted, never as changed
 * in place.
 */
package app.recycler

import androidx.recyclerview.widget.DiffUtil

fun <T> defaultItemCallback(): DiffUtil.ItemCallback<T> = createItemCallback()

fun <T> createItemCallback(): DiffUtil.ItemCallback<T> = object : DiffUtil.ItemCallback<T>() {

    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

}
