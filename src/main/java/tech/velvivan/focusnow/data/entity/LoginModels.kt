package tech.velvivan.focusnow.data.entity

// Bodies and answers of the sign-in calls in app/network/api/UserAuthApi.kt. The app's API server
// (a stand-in for it is in stubs/server) reads and writes these field names.

/**
 * POST /auth/login. password is the uppercase MD5 hex of the plain password once sent; with type
 * 2 (LoginViewModel.LOGIN_TYPE_SMS) it carries the SMS code the same way.
 */
data class Login(
    val loginName: String,
    val password: String,
    val deviceId: String,
    val type: Int = 1
)

/** POST /auth/login for an account whose password needs the salted key hash. */
data class NewLoginRequest(
    val account: String,
    val password: String,
    val salt: String,
    val keyHash: String,
    val deviceId: String
)

/** The data of the error answer with code 10010021. */
data class SaltResponse(val salt: String)

/** Answer of the sign-in, register, bind and merge calls. active is false until a phone is bound. */
data class LoginResponse(
    val token: String,
    val id: String,
    val active: Boolean,
    val userInfo: UserInfo
)

/** POST /auth/register: account (phone or e-mail), plain password, SMS/e-mail code, device id. */
data class Register(
    val account: String,
    val password: String,
    val code: String,
    val deviceId: String
)

/** Token handed over by the Google or Facebook sign-in. */
data class AceessToken(val accessToken: String?)

data class QQLogin(val accessToken: String, val openId: String)

data class WechatLogin(val code: String)

data class RefreshTokenResponse(val token: String)
