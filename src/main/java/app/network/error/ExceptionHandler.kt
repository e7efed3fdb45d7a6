/*
 * Turns any Throwable from a network call into a ResponseThrowable that carries a numeric code and
 * a user-facing message. On an HTTP 401 it also logs the user out to the sign-in screen. HTTP
 * failures keep their status as exceptionCode (e.g. 404), while parse, connection, timeout,
 * runtime and other failures get 1000-range ErrorCode values, so callers can tell the two apart by
 * range. Messages come either from string resources or from the server's error body.
 */
package app.network.error

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import app.context.AppUtils2 as Utils
import com.google.gson.JsonParseException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException
import retrofit2.HttpException
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.login.activity.SignInActivity
import tech.velvivan.focusnow.main.MainActivity

/**
 * 描述：异常处理
 */
object ExceptionHandler {

    /**
     * HTTP statuses compared with HttpException.code(). The listed ones may take their message
     * from the error body.
     */
    const val BAD_REQUEST = 400
    const val UNAUTHORIZED = 401
    const val FORBIDDEN = 403
    const val NOT_FOUND = 404
    const val REQUEST_TIMEOUT = 408
    const val CONFLICT = 409
    const val SERVER_ERROR = 500
    const val BAD_GATEWAY = 502
    const val SERVICE_UNAVAILABLE = 503
    const val GATEWAY_TIMEOUT = 504

    /**
     * shouldNotify only controls the 401 toast and sign-in redirect, and the returned object is
     * the same either way. For a notifying 401, the caller must be on a thread with a Looper,
     * because Toast.makeText requires one.
     */
    fun toResponseThrowable(throwable: Throwable, shouldNotify: Boolean = true): ResponseThrowable {
        val ex: ResponseThrowable
        // Branch order matters: retrofit2.HttpException and Gson's JsonParseException are
        // RuntimeExceptions, so they must be tested before the RuntimeException branch.
        when (throwable) {
            is HttpException -> {
                // Both inner branches overwrite this code with the HTTP status, so an
                // HttpException never leaves with RUNTIME_ERROR.
                ex = ResponseThrowable(throwable, ErrorCode.RUNTIME_ERROR)
                when (throwable.code()) {
                    UNAUTHORIZED,
                    BAD_REQUEST,
                    CONFLICT,
                    FORBIDDEN,
                    NOT_FOUND,
                    REQUEST_TIMEOUT,
                    GATEWAY_TIMEOUT,
                    SERVER_ERROR,
                    BAD_GATEWAY,
                    SERVICE_UNAVAILABLE -> {
                        ex.exceptionCode = throwable.code()
                        // If there is no response or no error body, errorMsg stays empty and the
                        // generic network_error text is used instead.
                        val body = throwable.response()
                        var errorMsg = ""
                        if (body != null) {
                            val errorBody = body.errorBody()
                            if (errorBody != null) {
                                // string() reads and closes the error body, so the body can be
                                // consumed only once. Its raw text becomes the message unchanged.
                                errorMsg = errorBody.string()
                            }
                        }
                        if (TextUtils.isEmpty(errorMsg)) {
                            ex.errorMessage =
                                Utils.app.getString(R.string.network_error)
                        } else {
                            ex.errorMessage = errorMsg
                        }
                        // For a 401 with shouldNotify false, only the code and message are filled
                        // in.
                        if (throwable.code() == UNAUTHORIZED && shouldNotify) {
                            Toast.makeText(
                                FocusApp.application.applicationContext,
                                Utils.app.getString(R.string.account_exception_hint),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            // 跳转到登录页面
                            val activity = FocusApp.application.frontVisibleActivity
                            timber.log.Timber.i("activity:%s", activity.toString())
                            // No redirect happens when no activity is in front or when sign-in is
                            // already in front. The toast above still shows in both cases.
                            if (activity != null
                                && activity.javaClass != SignInActivity::class.java
                            ) {
                                //如果存在主页面
                                if (FocusApp.application.isExistActivity(MainActivity::class.java)) {
                                    FocusApp.application.finishAllActivity()
                                    FocusApp.application.finishAllService()
                                    FocusApp.application.run {
                                        // FLAG_ACTIVITY_NEW_TASK is required because startActivity
                                        // is called on the Application context, not on an
                                        // Activity.
                                        startActivity(
                                            Intent(FocusApp.application, SignInActivity::class.java).apply {
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                putExtras(Bundle())
                                            })
                                    }
                                } else if (FocusApp.application.isExistActivity(SignInActivity::class.java)) {
                                    FocusApp.application.finishAllService()
                                    FocusApp.application.finishAllActivityExcept(SignInActivity::class.java)
                                } else {
                                    FocusApp.application.finishAllService()
                                    FocusApp.application.run {
                                        startActivity(Intent(activity, SignInActivity::class.java).apply {
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            putExtras(Bundle())
                                        })
                                    }
                                    FocusApp.application.finishAllActivityExcept(SignInActivity::class.java)
                                }
                            }
                        }
                    }
                    else -> {
                        // Unlisted statuses, e.g. 405 or 429, keep their code but get the generic
                        // network_error text, and their body is not read.
                        ex.exceptionCode = throwable.code()
                        ex.errorMessage = Utils.app.getString(R.string.network_error)
                    }
                }
            }
            is JsonParseException, is JSONException -> {
                ex = ResponseThrowable(
                    throwable,
                    ErrorCode.PARSE_ERROR
                )
                ex.errorMessage = Utils.app.getString(R.string.network_parse_error)
            }
            is ConnectException -> {
                ex = ResponseThrowable(
                    throwable,
                    ErrorCode.CONNECT_ERROR
                )
                ex.errorMessage = Utils.app.getString(R.string.network_connection_error)
            }
            is SocketTimeoutException -> {
                ex = ResponseThrowable(
                    throwable,
                    ErrorCode.TIMEOUT_ERROR
                )
                ex.errorMessage = Utils.app.getString(R.string.network_timeout)
            }
            is UnknownHostException -> {
                ex =
                    ResponseThrowable(throwable, ErrorCode.TIMEOUT_ERROR)
                ex.errorMessage = Utils.app.getString(R.string.check_network_hint)
            }
            is RuntimeException -> {
                ex =
                    ResponseThrowable(throwable, ErrorCode.RUNTIME_ERROR)
                // The message is used when it is non-empty; otherwise toString() is used, e.g.
                // "java.lang.IllegalStateException" for a bare IllegalStateException.
                ex.errorMessage =
                    if (TextUtils.isEmpty(throwable.message)) throwable.toString() else throwable.message!!
            }
            else -> {
                // Other throwables, such as a different IOException or checked exception, get
                // UNKNOWN_ERROR and a generic message.
                ex =
                    ResponseThrowable(throwable, ErrorCode.UNKNOWN_ERROR)
                ex.errorMessage =
                    Utils.app.getString(R.string.network_unknow_error)
            }
        }
        return ex
    }


    /**
     * 约定异常
     */
    object ErrorCode {
        /**
         * 未知错误
         */
        const val UNKNOWN_ERROR = 1000
        /**
         * 解析错误
         */
        const val PARSE_ERROR = 1001
        /**
         * 网络错误
         */
        const val CONNECT_ERROR = 1002
        /**
         * 运行时错误
         */
        const val RUNTIME_ERROR = 1003

        /**
         * 连接超时
         */
        const val TIMEOUT_ERROR = 1004
    }


    /**
     * The code and message are mutable so that toResponseThrowable can set them after
     * construction. The wrapped throwable stays available as the cause.
     */
    class ResponseThrowable : Exception {
        var exceptionCode = 0
        var errorMessage: String

        /**
         * errorMessage falls back to an empty string, so it is never null, even for a cause
         * without a message.
         */
        constructor(throwable: Throwable, exceptionCode: Int) : super(throwable) {
            this.exceptionCode = exceptionCode
            errorMessage = throwable.message ?: ""
        }


        /**
         * Overridden so that string conversion shows only the code and message, not the class name
         * or the cause.
         */
        override fun toString(): String {
            return "ResponseThrowable(exceptionCode=$exceptionCode, errorMessage='$errorMessage')"
        }
    }
}
