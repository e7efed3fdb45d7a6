package app.di

import app.context.AppUtils2
import app.util.JsonUtils
import app.util.SharedPrefs
import tech.velvivan.focusnow.data.entity.LoginResponse
import tech.velvivan.focusnow.data.entity.UserInfo

/**
 * The signed-in user: token, user id and profile, kept in SharedPrefs (share_data) under
 * "token", "userid" and "user_info", so a session survives a restart.
 */
object UserSession {
    val instance: UserSession get() = this

    private val context get() = AppUtils2.getApplication()

    @get:JvmName("tokenValue") val token: String get() = getToken()
    @get:JvmName("userIdValue") val userId: String get() = getUserId()
    @get:JvmName("userInfoValue") val userInfo: UserInfo? get() = getUserInfo()
    val nickname: String? get() = getUserInfo()?.nickname
    val avatar: String? get() = getUserInfo()?.avatar

    fun getToken(): String = SharedPrefs.get(context, SharedPrefs.tokenKey, "") as String

    fun getUserId(): String = SharedPrefs.get(context, SharedPrefs.userIdKey, "") as String

    fun currentUserId(): String = getUserId()

    fun login(token: String, id: String) {
        SharedPrefs.put(context, SharedPrefs.tokenKey, token)
        SharedPrefs.put(context, SharedPrefs.userIdKey, id)
    }

    /** Keeps the profile that came with a sign-in. */
    fun saveLogin(response: LoginResponse) = response.userInfo?.let { setUserInfo(it) }

    fun getUserInfo(): UserInfo? = SharedPrefs.getObject(context, SharedPrefs.userInfoKey, UserInfo::class.java)

    fun setUserInfo(userInfo: UserInfo) = SharedPrefs.put(context, SharedPrefs.userInfoKey, JsonUtils.toJson(userInfo))

    fun updateUserInfo(userInfo: UserInfo?) = userInfo?.let { setUserInfo(it) }

    fun updateAvatar(avatar: String?) = getUserInfo()?.let { setUserInfo(it.copy(avatar = avatar)) }

    /** Signs out: token, id and profile are removed. */
    fun clear() = listOf(SharedPrefs.tokenKey, SharedPrefs.userIdKey, SharedPrefs.userInfoKey).forEach {
        SharedPrefs.remove(context, it)
    }
}
