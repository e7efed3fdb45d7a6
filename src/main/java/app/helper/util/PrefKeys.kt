package app.helper.util

import app.common2.AppConfig

/**
 * Preference keys that hold per-user flags end with this suffix, so the domestic and the overseas
 * server (whose user ids may repeat) keep separate flags.
 */
object PrefKeys {
    fun keySuffix(): String = if (AppConfig.isOverseas()) "_overseas" else ""
}
