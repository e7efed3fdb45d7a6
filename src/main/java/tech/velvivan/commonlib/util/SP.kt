package tech.velvivan.commonlib.util

import android.content.SharedPreferences
import app.context.NamedPreferences

/**
 * A named preferences file (one per user when named by the user id); without a name, the app's
 * default preferences.
 */
class SP(name: String = DEFAULT_NAME) : SharedPreferences by NamedPreferences.of(name) {
    companion object {
        const val DEFAULT_NAME = "app_prefs"
    }
}
