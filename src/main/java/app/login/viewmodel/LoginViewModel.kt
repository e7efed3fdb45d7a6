/*
 * Runs account sign-in and profile calls on a ViewModel: each public method launches a coroutine
 * on viewModelScope, calls UserAuthApi, stores what comes back in UserSession and SharedPrefs, and
 * reports to the screen only through the callbacks it was given. The login paths share one order:
 * saveLoginResponse, then InitHelper.initRequest, then clearSession, then the success callback.
 * Password login can fall back to a second, salted request when the server's error body carries a
 * specific code and a salt. Phone binding and account merge store the session themselves and
 * finish through the private initRequest helper.
 */
package app.login.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.umeng.analytics.MobclickAgent
import io.reactivex.disposables.CompositeDisposable
import app.android.ui.showToast
import app.context.AppUtils2
import app.common2.AppConfig.authorizationHeader
import app.common2.getString
import app.di.InitHelper
import app.di.UserSession
import app.media.player.ErrorHandler
import app.network.api.PasswordHasher
import app.network.api.UserAuthApi
import app.network.api.hexToBytes
import app.network.api.md5
import app.util.SharedPrefs
import kotlinx.coroutines.launch
import retrofit2.HttpException
import org.json.JSONObject
import app.log.LogUtil
import retrofit2.converter.gson.Wrapper
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.AceessToken
import tech.velvivan.focusnow.data.entity.BindPhone
import tech.velvivan.focusnow.data.entity.Login
import tech.velvivan.focusnow.data.entity.LoginResponse
import tech.velvivan.focusnow.data.entity.MergePhone
import tech.velvivan.focusnow.data.entity.NewLoginRequest
import tech.velvivan.focusnow.data.entity.SaltResponse
import tech.velvivan.focusnow.data.entity.SendVerifyCode
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.data.entity.UserInfoReqBody
import java.lang.reflect.Type

/**
 * The auth API is passed in through the constructor, so every network call here goes through that
 * one service.
 */
class LoginViewModel constructor(
    private var loginService: UserAuthApi,
) : ViewModel() {
    /**
     * No method in this class reads these constants.
     */
    companion object {
        const val LOGIN_TYPE_PASSWORD = 1
        const val LOGIN_TYPE_SMS = 2
        const val LOGIN_TYPE_THIRD_PARTY = 3
    }

    /**
     * Only onCleared touches this container, clearing it when the ViewModel is destroyed.
     */
    private val helper = CompositeDisposable()
    /**
     * Written to prefs under ACCOUNT_CHANNEL and sent to MobclickAgent on every saveLoginResponse;
     * nothing in this class reassigns it.
     */
    private var accountChannel = "mail"

    /**
     * Second password attempt: it starts its own coroutine, so the caller's coroutine ends first,
     * and `end` runs here in finally whether the request succeeds or fails.
     */
    private fun launchNewLogin(
        login: Login,
        salt: String,
        i: InitHelper,
        success: () -> Unit,
        fail: () -> Unit,
        end: () -> Unit
    ) {
        viewModelScope.launch {
            try {
                // The salt arrives as a string and is turned into bytes with hexToBytes before key
                // derivation; the same string is also sent back unchanged in the request.
                val keyHash = PasswordHasher.deriveKeyHex(
                    password = login.password,
                    salt = hexToBytes(salt)
                )
                // The request carries both the derived key hash and the same uppercased md5 form
                // the first login attempt uses.
                val md5Password = login.password.md5().toUpperCase()
                val req = NewLoginRequest(
                    account = login.loginName,
                    password = md5Password,
                    salt = salt,
                    keyHash = keyHash,
                    deviceId = login.deviceId,
                )
                val r = loginService.loginWithRequest(req)
                saveLoginResponse(r)
                i.initRequest()
                clearSession()
                success.invoke()
            } catch (e: Throwable) {
                fail.invoke()
                ErrorHandler.handleError(e)
            } finally {
                end.invoke()
            }
        }
    }

    /**
     * Shared by the password, salted, Facebook and Google paths; the token and id must be stored
     * in UserSession before initRequest runs.
     */
    private fun saveLoginResponse(r: LoginResponse) {
        UserSession.login(r.token, r.id)
        SharedPrefs.put(FocusApp.appContext, "is_active", r.active)
        SharedPrefs.put(FocusApp.appContext, "ACCOUNT_CHANNEL", accountChannel)
        MobclickAgent.onProfileSignIn(accountChannel, r.id)
        UserSession.saveLogin(r)
    }

    /**
     * Despite the name, this only starts a service on the app context; every login path calls it
     * after initRequest.
     */
    private fun clearSession() {
        FocusApp.appContext.startFusiService()
    }


    /**
     * 密码登录
     */
    fun login(
        login: Login,
        initHelper: InitHelper,
        onSuccess: () -> Unit,
        onError: () -> Unit,
        dismiss: () -> Unit
    ) {
        viewModelScope.launch {
            // Set when the salted retry takes over, so this coroutine's finally does not dismiss
            // while the second request is still running.
            var handedOff = false
            try {
                // The caller's Login is left untouched; only the copy carries the hashed password,
                // and the retry needs the plain one.
                val cloneLog = login.copy(password = login.password.md5().toUpperCase())
                val r = loginService.login(cloneLog)
                saveLoginResponse(r)
                initHelper.initRequest()
                clearSession()
                onSuccess.invoke()
            } catch (t: Throwable) {
                if (t is HttpException) {
                    try {
                        val errorMessage = t.response()?.errorBody()?.string()
                        val type: Type = object : TypeToken<Wrapper<SaltResponse>>() {}.type // 解析接口对应的 data 类型
                        val result: Wrapper<SaltResponse> = Gson().fromJson(errorMessage, type) // 获取泛型处理后的对象
                        // Only this code value, read from an HTTP error body, hands off to the
                        // salted retry; any other code shows the body's message instead.
                        if (result.code == 10010021) {
                            val salt = result.data.salt
                            handedOff = true
                            // Example: an error body with code 10010021 and a salt sets handedOff,
                            // so dismiss runs later in launchNewLogin's finally, not here.
                            launchNewLogin(login, salt, initHelper, onSuccess, onError, dismiss)
                        } else {
                            onError.invoke()
                            // the error body is read above, so its message is shown from here
                            result.message?.let { FocusApp.appContext.showToast(it) }
                        }
                    } catch (e: Throwable) {
                        // an unreadable error body is reported as a general error
                        onError.invoke()
                        FocusApp.appContext.showToast(getString(R.string.network_error))
                    }
                } else {
                    onError.invoke()
                    ErrorHandler.handleError(t)
                }
            } finally {
                // Runs on success, on non-HTTP errors and on HTTP errors that did not lead to a
                // retry.
                if (!handedOff) dismiss.invoke()
            }
        }
    }


    /**
     * The session is saved even for inactive accounts; such users get bindPhone with their info,
     * and initRequest, clearSession and onSuccess are skipped.
     */
    fun fbLogin(
        accessToken: String,
        initHelper: InitHelper,
        bindPhone: (UserInfo) -> Unit,
        onError: () -> Unit,
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val r = loginService.loginWithFacebook(AceessToken(accessToken))
                saveLoginResponse(r)
                // An inactive account returns early, so setup is left for the phone-binding flow
                // to finish.
                if (!r.active) {
                    bindPhone.invoke(r.userInfo)
                    return@launch
                }
                initHelper.initRequest()
                clearSession()
                onSuccess.invoke()
            } catch (t: Throwable) {
                onError.invoke()
                // handleError returns a flag; when it is false, the raw exception text is shown as
                // a toast.
                if (!ErrorHandler.handleError(t))
                    FocusApp.appContext.showToast(t.toString())
            }
        }
    }

    /**
     * Same flow as fbLogin, but the Google code may be null and is passed on as it is.
     */
    fun googleLogin(
        code: String?,
        initHelper: InitHelper,
        bindPhone: (UserInfo) -> Unit,
        onError: () -> Unit,
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val r = loginService.loginWithGoogle(AceessToken(code))
                saveLoginResponse(r)
                if (!r.active) {
                    bindPhone.invoke(r.userInfo)
                    return@launch
                }
                initHelper.initRequest()
                clearSession()
                onSuccess.invoke()
            } catch (t: Throwable) {
                onError.invoke()
                if (!ErrorHandler.handleError(t))
                    FocusApp.appContext.showToast(t.toString())
            }
        }
    }

    /**
     * The order differs from the login paths: the success callback runs before clearSession starts
     * the service.
     */
    private suspend fun initRequest(i: InitHelper, success: () -> Unit) {
        i.initRequest()
        success.invoke()
        clearSession()
    }

    /**
     * Sends the profile update with the stored authorization header and keeps the returned user
     * info before running setup.
     */
    fun modifyUserInfo(
        userInfoReqBody: UserInfoReqBody,
        initHelper: InitHelper,
        onSuccess: () -> Unit,
        onError: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val r = loginService.updateUserInfo(
                    authorizationHeader,
                    userInfoReqBody
                )
                UserSession.setUserInfo(r)
                initRequest(initHelper, onSuccess)
            } catch (eror: Throwable) {
                onError.invoke()
                ErrorHandler.handleError(eror)
            }
        }
    }

    /**
     * On success the session is replaced by the returned token and id, but no ACCOUNT_CHANNEL or
     * analytics sign-in is recorded, unlike saveLoginResponse.
     */
    fun bindPhoneNum(
        phone: String,
        countryId: Int,
        regionId: Int,
        password: String,
        initHelper: InitHelper,
        onSuccess: () -> Unit,
        onError: () -> Unit,
        onMerge: (String, String, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val r = loginService.bindPhone(
                    authorizationHeader,
                    BindPhone(phone, password, countryId, regionId)
                )
                UserSession.login(r.token, r.id)
                SharedPrefs.put(FocusApp.appContext, "is_active", r.active)
                UserSession.saveLogin(r)
                initRequest(initHelper, onSuccess)
            } catch (error: Throwable) {
                onError.invoke()
                val errorInfo = ErrorHandler.toErrorInfo(error)
                try {
                    // A non-JSON error message throws here and is only logged, so no toast is
                    // shown.
                    val json = JSONObject(errorInfo.errorMessage)
                    val msg = json.getString("message")
                    FocusApp.appContext.showToast(msg)
                    // The message toast is already shown before the code and data are read, so a
                    // body without data still shows its message.
                    val code = json.getInt("code")
                    val data = json.getJSONObject("data")
                    val nickName = data.getString("nickname")
                    val avatar = data.getString("avatar")
                    val phone = data.getString("phone")

                    // onMerge fires only for this code, and only if data held nickname, avatar and
                    // phone; a missing field throws before this check.
                    if (code == 10010000) {
                        onMerge.invoke(nickName, avatar, phone)
                    }
                } catch (e: Exception) {
                    LogUtil.logError(e)
                }
            }
        }
    }



    /**
     * Shows a toast on both success and failure; onSuccess is called only when the request does
     * not throw.
     */
    fun sendVerifyCode(loginName: String, type: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                loginService.sendVerifyCode(SendVerifyCode(loginName, type))
                AppUtils2.application.showToast(getString(R.string.verification_sent_hint))
                onSuccess.invoke()
            } catch (t: Throwable) {
                val errorInfo = ErrorHandler.toErrorInfo(t)
                // Example: an exceptionCode of 429 shows the too-frequent hint, while 500 falls to
                // the else branch.
                when (errorInfo.exceptionCode) {
                    400 -> FocusApp.appContext.showToast(getString(R.string.phone_number_input_error))
                    409 -> FocusApp.appContext.showToast(getString(R.string.phone_number_already_bind))
                    429 -> FocusApp.appContext.showToast(getString(R.string.verification_send_too_frequently))
                    else -> {
                        // Example: a body of {"message":"x"} shows "x"; a body that is not JSON or
                        // has no message field shows the raw error text.
                        try {
                            val json = JSONObject(errorInfo.errorMessage)
                            val msg = json.getString("message")
                            FocusApp.appContext.showToast(msg)
                        } catch (e: Exception) {
                            FocusApp.appContext.showToast(errorInfo.errorMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike bindPhoneNum, the merge request carries no region id, and errors go straight to
     * ErrorHandler with no body parsing.
     */
    fun mergeAccount(
        phone: String,
        passwd: String,
        countryId: Int,
        initHelper: InitHelper,
        onSuccess: () -> Unit,
        onError: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val r = loginService.mergeAccount(
                    authorizationHeader,
                    MergePhone(phone, passwd, countryId)
                )
                // Replaces the current session with the merged account's token and id before setup
                // runs.
                UserSession.login(r.token, r.id)
                SharedPrefs.put(FocusApp.appContext, "is_active", r.active)
                UserSession.saveLogin(r)
                initRequest(initHelper, onSuccess)
            } catch (error: Throwable) {
                onError.invoke()

                ErrorHandler.handleError(error)
            }
        }
    }

    /**
     * Takes no error callback, so a failure reaches the caller only through whatever ErrorHandler
     * does.
     */
    fun getUserInfo(onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val r = loginService.getUserInfo(authorizationHeader)
                UserSession.setUserInfo(r)
                onSuccess.invoke()
            } catch (t: Throwable) {
                ErrorHandler.handleError(t)
            }
        }
    }


    /**
     * Coroutines on viewModelScope are cancelled by the framework; this override only clears the
     * disposable container.
     */
    override fun onCleared() {
        super.onCleared()
        helper.clear()
    }
}
