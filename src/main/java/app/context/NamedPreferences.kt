package app.context

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences files by name: the app-wide one, or one per user. */
object NamedPreferences {
    private const val DEFAULT_NAME = "app_prefs"

    val prefs: SharedPreferences get() = of(DEFAULT_NAME)

    fun of(name: String): SharedPreferences =
        AppUtils2.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)
}
