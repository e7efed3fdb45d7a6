/*
 * Stores and reads app settings in one private SharedPreferences file named by PREFS_NAME, using
 * the key constants listed here. Reads pick the typed getter from the default value's type, object
 * reads parse a stored JSON string through JsonUtils, and every write goes through EditorCompat,
 * which applies changes asynchronously and falls back to a blocking commit.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import java.lang.reflect.Method

object SharedPrefs {
    const val PREFS_NAME = "share_data"

    const val tokenKey = "token"
    const val userIdKey = "userid"
    const val userInfoKey = "user_info"
    const val firstLaunchKey = "IS_FIRST_LAUNCH"
    const val activeKey = "is_active"
    const val accountChannelKey = "ACCOUNT_CHANNEL"
    const val meditationVoiceEnableKey = "meditation_voice_enable"
    const val meditationMusicBraveEnableKey = "meditation_music_brave_enable"
    const val meditationOffLinePausedKey = "meditation_off_line_paused"
    const val homeworkOfflinePausedKey = "homework_offline_paused"
    const val planetGuideShowedKey = "planet_guide_showed"
    const val planetHasEnteredKey = "planet_has_entered"
    const val trainingUpgradeDialogKey = "training_upgrade_dialog"
    const val wcKey = "wc"
    const val mailKey = "mail"
    const val phoneKey = "phone"
    const val homeMusicOnKey = "isHomeMusicOn"
    const val homeLowRemindKey = "isHomeLowRemind"
    const val clientTokenHeader = "X-Client-Token"
    /*
        检测sp中是否包含指定的key
     */
    fun contains2(context: Context, key: String?): Boolean {
        val sp: SharedPreferences = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
        return sp.contains(key)
    }

    /**
     * 获取保存在sp里面的数据
     */
    fun get(context: Context, key: String?, defaultObject: Any?): Any? {
        val sp: SharedPreferences = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
        // The default's runtime type chooses the getter, so it must match what was stored: after
        // put(ctx, k, 5), get(ctx, k, 0) returns 5, while get(ctx, k, "") throws
        // ClassCastException. A null or unsupported default returns null without reading.
        return when (defaultObject) {
            is String -> sp.getString(key, defaultObject)
            is Int -> sp.getInt(key, defaultObject)
            is Boolean -> sp.getBoolean(key, defaultObject)
            is Float -> sp.getFloat(key, defaultObject)
            is Long -> sp.getLong(key, defaultObject)
            else -> null
        }
    }

    fun <T> getObject(context: Context, key: String?, clz: Class<T>?): T?{
        val sp: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = sp.getString(key, null)
        // A missing or blank value returns null before the class is used; otherwise a null clz
        // throws at the non-null assertion.
        if (json.isNullOrBlank()) {
            return null
        }
        return JsonUtils.fromJson(json, clz!!)
    }

    /**
     * 保存数据到sp里面
     */
    fun put(context: Context, key: String?, data: Any) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        when (data) {
            is String -> {
                editor.putString(key, data)
            }
            is Int -> {
                editor.putInt(key, data)
            }
            is Boolean -> {
                editor.putBoolean(key, data)
            }
            is Float -> {
                editor.putFloat(key, data)
            }
            is Long -> {
                editor.putLong(key, data)
            }
            else -> {
                // Any other type is saved as its toString text, so it reads back only as a String,
                // not as the original object.
                editor.putString(key, data.toString())
            }
        }
        EditorCompat.apply(editor)
    }

    /**
     * 删除数据
     */
    fun remove(context: Context, key: String?) {
        val editor = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        ).edit()
        editor.remove(key)
        EditorCompat.apply(editor)
    }

    fun clear(context: Context) {
        val editor = context.getSharedPreferences(
            PREFS_NAME,Context.MODE_PRIVATE
        ).edit()
        // Removes every key in this file, including the token and user id entries.
        editor.clear()
        EditorCompat.apply(editor)
    }

    internal object EditorCompat {
        /**
         * Resolved once, when EditorCompat is first used, and reused for every write.
         */
        private val applyMethod: Method? = findApplyMethod()
        private fun findApplyMethod(): Method? {
            return try {
                val cls: Class<SharedPreferences.Editor> = SharedPreferences.Editor::class.java
                cls.getMethod("apply")
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                null
            }
        }

        // 优先通过反射调用apply，失败时退回commit
        fun apply(editor: SharedPreferences.Editor) {
            try {
                // commit is reached when no apply method was found or invoking it threw, and it
                // writes synchronously on the calling thread.
                if (applyMethod != null) {
                    applyMethod.invoke(editor)
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            editor.commit()
        }
    }
}
