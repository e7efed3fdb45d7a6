package tech.velvivan.focusnow.train.model

import app.context.AppUtils2
import app.util.SharedPrefs
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Boolean flag kept in SharedPrefs under key, read and written through the application context,
 * so holders that are not a Context (such as ChainCaseUtils) can delegate to it. True until set.
 */
class TrainingUpgradeController(
    private val key: String,
    private val default: Boolean = true
) : ReadWriteProperty<Any?, Boolean> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
        SharedPrefs.get(AppUtils2.getApplication(), key, default) as Boolean

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        SharedPrefs.put(AppUtils2.getApplication(), key, value)
    }
}
