package app.util

import com.google.gson.Gson

/** JSON through one shared Gson. */
object JsonUtils {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(json: String, clz: Class<T>): T = gson.fromJson(json, clz)
}
