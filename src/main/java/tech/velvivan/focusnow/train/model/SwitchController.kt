package tech.velvivan.focusnow.train.model

import android.content.Context
import app.util.SharedPrefs
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Boolean switch kept in SharedPrefs under key, read and written through the owning context.
 * onChange gets every value that is set.
 */
class SwitchController(
    private val key: String,
    private val default: Boolean = true,
    private val onChange: (Boolean) -> Unit = {}
) : ReadWriteProperty<Context, Boolean> {
    override fun getValue(thisRef: Context, property: KProperty<*>): Boolean =
        SharedPrefs.get(thisRef, key, default) as Boolean

    override fun setValue(thisRef: Context, property: KProperty<*>, value: Boolean) {
        SharedPrefs.put(thisRef, key, value)
        onChange(value)
    }
}
