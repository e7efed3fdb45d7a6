package app.reward.analytics

import android.content.Context
import app.media.player.buryPoint
import org.json.JSONObject

/**
 * User actions go to the app's tracking endpoint (TrackApi track/data/upload) through buryPoint,
 * their parameters, if any, as one JSON object in c.
 */
fun trackAction(key: String) = record(key, emptyMap())

@JvmName("trackActionOf")
fun trackAction(context: Context, key: String) = record(key, emptyMap())

fun Context.trackAction(key: String) = record(key, emptyMap())

/**
 * One event with one value, recorded as the key with a "value" parameter.
 */
fun Context.trackEvent(key: String, value: String?) = record(key, mapOf("value" to value.orEmpty()))

fun Context.trackActionWithParams(key: String, params: Map<String, String>) = record(key, params)

private fun record(key: String, params: Map<String, String>) =
    buryPoint(key, if (params.isEmpty()) null else JSONObject(params).toString())
