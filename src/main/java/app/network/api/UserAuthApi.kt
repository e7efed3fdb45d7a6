/*
 * Declares the account endpoints as Retrofit suspend functions. They cover registration, password
 * or code login, QQ, WeChat, Google and Facebook login, profile reads and updates, SMS codes,
 * password reset, token refresh, phone binding and account merging. Registration, the logins, the
 * SMS code calls and password reset need no token, while profile, refresh, bind and merge calls
 * send the current token in the Authorization header. Each call suspends until the reply is parsed
 * into its entity. A failed request throws, so callers handle errors around the call rather than
 * by checking a result.
 */
package app.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import tech.velvivan.focusnow.data.entity.AceessToken
import tech.velvivan.focusnow.data.entity.BindPhone
import tech.velvivan.focusnow.data.entity.Login
import tech.velvivan.focusnow.data.entity.LoginResponse
import tech.velvivan.focusnow.data.entity.MergePhone
import tech.velvivan.focusnow.data.entity.NewLoginRequest
import tech.velvivan.focusnow.data.entity.QQLogin
import tech.velvivan.focusnow.data.entity.RefreshTokenResponse
import tech.velvivan.focusnow.data.entity.Register
import tech.velvivan.focusnow.data.entity.ResetPassWord
import tech.velvivan.focusnow.data.entity.SendVerifyCode
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.data.entity.UserInfoReqBody
import tech.velvivan.focusnow.data.entity.VerifyCode
import tech.velvivan.focusnow.data.entity.WechatLogin

/**
 * Paths start with a slash, so Retrofit resolves them from the host root and drops any path in the
 * base URL. login and loginWithRequest both post to /auth/login and differ only in the JSON body
 * they send. sendVerifyCode, verifyCode and resetPassword return the server's Boolean outcome.
 */
interface UserAuthApi {
	/**
	 * 注册
	 */
	@POST("/auth/register")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun register(@Body register: Register): LoginResponse

	/**
	 * 密码登录
	 */
	@POST("/auth/login")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun login(@Body login: Login): LoginResponse

	/**
	 * 验证码注册/登录
	 */
	@POST("/auth/login")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun loginWithRequest(@Body newLoginRequest: NewLoginRequest): LoginResponse

	/**
	 * 获取用户信息
	 */
	@GET("/user/info")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun getUserInfo(@Header("Authorization") token: String): UserInfo

	/**
	 * Sends UserInfoReqBody as a PATCH to the same path that getUserInfo reads, and returns the
	 * UserInfo from the reply.
	 */
	@PATCH("/user/info")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun updateUserInfo(@Header("Authorization") token: String, @Body userInfoReqBody: UserInfoReqBody): UserInfo

	/**
	 * 发送短信验证码
	 */
	@POST("/captcha/send")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun sendVerifyCode(@Body sendVerifyCode: SendVerifyCode): Boolean

	/**
	 * 校验短信验证码
	 */
	@POST("/captcha/verify")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun verifyCode(@Body verifyCode: VerifyCode): Boolean

	/**
	 * 重置密码
	 */
	@PATCH("/account/password/reset")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun resetPassword(@Body resetPassWord: ResetPassWord): Boolean

	/**
	 * QQ登录
	 */
	@POST("/auth/qq/login")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun loginWithQq(@Body qqLogin: QQLogin): LoginResponse

	/**
	 * Google 登录
	 */
	@POST("/auth/google/login")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun loginWithGoogle(@Body accessToken: AceessToken): LoginResponse

	/**
	 * Facebook 登录
	 */
	@POST("/auth/facebook/login")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun loginWithFacebook(@Body accessToken: AceessToken): LoginResponse

	/**
	 * 微信登录
	 */
	@POST("/auth/wechat/login")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun loginWithWechat(@Body wechatLogin: WechatLogin): LoginResponse

	/**
	 * refresh token
	 */
	@GET("/auth/token/refresh")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun refreshToken(@Header("Authorization") token: String): RefreshTokenResponse

	/**
	 * 绑定手机号码
	 */
	@POST("/auth/phone/bind")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun bindPhone(@Header("Authorization") token: String, @Body bindPhone: BindPhone): LoginResponse

	/**
	 * merge account
	 */
	@POST("/auth/account/merge")
	@Headers("Content-Type: application/json;charset=UTF-8")
	suspend fun mergeAccount(@Header("Authorization") token: String, @Body mergePhone: MergePhone): LoginResponse
}
