/*
 * Adds headers to every outgoing OkHttp request: a client token, the app version and a replacement
 * User-Agent built from the app version and the SDK level. For URLs that match an entry in
 * authPaths, it builds a second request with five extra device headers, logs them and sends that
 * request instead.
 */
package app.report

import android.os.Build
import q.a.b.i.deviceinfo.DeviceInfo
import okhttp3.Interceptor
import okhttp3.Response
import app.log.LogUtil

class AuthHeaderInterceptor : Interceptor {

    /**
     * 需要额外附加设备信息的接口
     */
    private val authPaths = listOf(
        "/auth/register",
        "/auth/login",
        "/auth/qq/login",
        "/auth/wechat/login"
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val builder = originalRequest.newBuilder()
            .addHeader("X-Client-Token", DeviceInfo.getClientToken())
            .addHeader("X-App-Version", DeviceInfo.getAppVersion())
            .removeHeader("User-Agent")
            .addHeader(
                "User-Agent",
                "FocusNow/${DeviceInfo.getAppVersion()}(Android: ${Build.VERSION.SDK_INT})"
            )
        val newRequest = builder.build()
        val url = newRequest.url().toString()
        if (isAuthPath(url)) {
            val requestBuilder = newRequest.newBuilder()
                .addHeader("X-Device-Sn", DeviceInfo.getEmptyPlaceholder())
                .addHeader("X-Device-Version", DeviceInfo.getEmptyFallback())
                .addHeader("X-Client-Id", DeviceInfo.getChannelName())
                .addHeader("X-Client-Brand", DeviceInfo.getDeviceBrandModel())
                .addHeader("X-Client-Version", DeviceInfo.getDeviceTag())
            val request = requestBuilder.build()
            // 令牌不写入日志
            LogUtil.debug("result of getDeviceSn: ${DeviceInfo.getEmptyPlaceholder()} OtaVersion: ${DeviceInfo.getEmptyFallback()} macId: ${DeviceInfo.getChannelName()} DeviceToken:*** AppVersion:${DeviceInfo.getAppVersion()} ")
            // Each call reaches exactly one proceed: auth URLs return here with the extra headers,
            // and all others fall through.
            return chain.proceed(request)
        }

        return chain.proceed(newRequest)
    }

    /**
     * 判断url是否属于需要额外附加设备信息的接口
     */
    private fun isAuthPath(path: String) =
        authPaths.any { path.contains(it) }
}
