package app.reward.analytics

import android.content.Context
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * User actions are recorded on the device only: counted per key and logged. Nothing is sent.
 */
private val actionCounts = ConcurrentHashMap<String, Int>()

fun trackAction(key: String) = record(key, emptyMap())

@JvmName("trackActionOf")
fun trackAction(context: Context, key: String) = record(key, emptyMap())

fun Context.trackAction(key: String) = record(key, emptyMap())

/**
 * One event with one value, recorded as the key with a "value" parameter.
 */
fun Context.trackEvent(key: String, value: String?) = record(key, mapOf("value" to value.orEmpty()))

fun Context.trackActionWithParams(key: String, params: Map<String, String>) = record(key, params)

private fun record(key: String, params: Map<String, String>) {
    val count = actionCounts.merge(key, 1, Int::plus)
    Timber.d("track $key #$count $params")
}
