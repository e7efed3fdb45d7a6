package retrofit2.converter.gson

/**
 * The app's reading of the API server's error body: {"code": n, "message": "...", "data": {...}}.
 */
data class Wrapper<T>(
    val code: Int,
    val message: String?,
    val data: T
)
