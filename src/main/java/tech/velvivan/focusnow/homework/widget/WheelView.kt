package tech.velvivan.focusnow.homework.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * A wheel of items to pick one from: the items' texts turn on a NumberPicker, and the listener
 * hears the wheel, the item and its position whenever the selection changes.
 */
class WheelView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {

    private var listener: ((WheelView<T>, T, Int) -> Unit)? = null

    @set:JvmName("setDataValue")
    var data: List<T> = emptyList()
        set(value) {
            field = value
            displayedValues = null
            minValue = 0
            maxValue = (value.size - 1).coerceAtLeast(0)
            if (value.isNotEmpty()) displayedValues = value.map { it.toString() }.toTypedArray()
        }

    var selectedItemPosition: Int
        get() = value
        set(position) {
            value = position.coerceIn(minValue, maxValue)
        }

    init {
        wrapSelectorWheel = false
        setOnValueChangedListener { _, _, position -> data.getOrNull(position)?.let { listener?.invoke(this, it, position) } }
    }

    fun setData(items: List<T>) {
        data = items
    }

    fun setOnItemSelectedListener(listener: (WheelView<T>, T, Int) -> Unit) {
        this.listener = listener
    }

    /** Selects position; with notify the listener hears it as if the user had turned the wheel. */
    fun setSelectedPosition(position: Int, notify: Boolean) {
        selectedItemPosition = position
        if (notify) data.getOrNull(value)?.let { listener?.invoke(this, it, value) }
    }
}
