/*
 * Adapts a list of items for RecyclerView by handing view creation and binding to lambdas. A
 * holder's view is inflated from layoutRes unless that is -1, in which case newItemView builds it.
 * onCreate runs once per new holder, and onBind runs on every bind with the item at that position.
 * Lists given to setItems are diffed with the supplied item callback.
 */
package app.recycler

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

open class ItemAdapter<T>(
    private val layoutRes: Int = -1,
    itemCallback: DiffUtil.ItemCallback<T> = defaultItemCallback(),
    private val onBind: (holder: ItemViewHolder<T>, item: T) -> Unit,
    private var onCreate: (holder: ItemViewHolder<T>, viewType: Int) -> Unit = { _, _ -> },
    private val newItemView: (parent: ViewGroup, viewType: Int) -> View = { _, _ ->
        throw RuntimeException("newItemView must be implemented when layout is not set!")
    }
) : ListAdapter<T, ItemViewHolder<T>>(itemCallback) {

    constructor(
        layoutRes: Int,
        itemCallback: DiffUtil.ItemCallback<T> = defaultItemCallback(),
        onBind: (holder: ItemViewHolder<T>, item: T) -> Unit
    ) : this(layoutRes, itemCallback, onBind, { _, _ -> })

    constructor(
        newItemView: (parent: ViewGroup, viewType: Int) -> View,
        itemCallback: DiffUtil.ItemCallback<T> = defaultItemCallback(),
        onBind: (holder: ItemViewHolder<T>, item: T) -> Unit
    ) : this(-1, itemCallback, onBind, newItemView = newItemView)

    // Binder form the screens write: the lambda runs with the holder as receiver and gets the item.
    constructor(
        itemId: Int,
        itemBinder: ItemViewHolder<T>.(item: T) -> Unit
    ) : this(itemId, defaultItemCallback(), { holder, item -> holder.itemBinder(item) })

    fun setOnCreate(onCreate: (holder: ItemViewHolder<T>, viewType: Int) -> Unit): ItemAdapter<T> {
        // This only reaches holders created after the call, because onCreate runs solely in
        // onCreateViewHolder, so set it before any holder exists.
        this.onCreate = onCreate
        return this
    }

    // setOnCreate with the holder as receiver: one-time setup (click listeners) per created holder.
    fun bindEvent(binder: ItemViewHolder<T>.(viewType: Int) -> Unit): ItemAdapter<T> =
        setOnCreate { holder, viewType -> holder.binder(viewType) }

    // ListAdapter diffs the new list against the current one off the main thread, then applies the
    // changes.
    fun setItems(items: List<T>) = submitList(items)

    fun getItemAt(index: Int): T = getItem(index)

    override fun onBindViewHolder(holder: ItemViewHolder<T>, position: Int) {
        onBind(holder, getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<T> {
        // -1 means there is no layout, so with the default newItemView an adapter built without a
        // layout throws on its first holder.
        val viewHolder = if (layoutRes != -1) {
            // Passing null as convertView makes create inflate a fresh view each time.
            ItemViewHolder.create(parent.context, this, null, parent, layoutRes)
        } else {
            ItemViewHolder.wrap(newItemView(parent, viewType), this)
        }
        onCreate(viewHolder, viewType)
        return viewHolder
    }
}
