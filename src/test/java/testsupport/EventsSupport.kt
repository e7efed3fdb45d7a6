package testsupport

import android.app.Activity
import android.os.Looper
import app.common2.AppConfig
import app.network.api.ShareApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.ActiveEvent
import wendu.dsbridge.DWebView

/** Activates the signed-in user's 7-day experience with a code of the stand-in's catalogue, as the invite screen does. */
fun activateExperience() = runBlocking {
    ApiClientHolder.getInstance().createService(ShareApi::class.java).postActiveCode(eventEntity = ActiveEvent("FOCUS7DAYS"))
}

/** Uploads a training record of the signed-in user for today, as a finished training does. */
fun trainToday() {
    val body = RequestBody.create(MediaType.parse("application/json"), "{}")
    val request = Request.Builder().url(StandInServer.server.baseUrl() + "training/record/v1/add")
        .header("Authorization", AppConfig.authorizationHeader).post(body).build()
    OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
}

/** The address of the page that this activity's DSBridge web view loaded last. */
fun Activity.pageUrl(): String = shadowOf(findViewById<DWebView>(R.id.ds_webview)).lastLoadedUrl

/**
 * Calls the app from the page in this activity's DSBridge web view, as the page's script does
 * (`_dsbridge.call(name, '{"data": arg}')`), and runs what it posted; the answer's data.
 */
fun Activity.callBridge(name: String, arg: Any): Any? {
    val bridge = shadowOf(findViewById<DWebView>(R.id.ds_webview)).getJavascriptInterface("_dsbridge")
    val call = bridge.javaClass.getMethod("call", String::class.java, String::class.java).apply { isAccessible = true }
    val answer = JSONObject(call.invoke(bridge, name, JSONObject().put("data", arg).toString()) as String)
    check(answer.getInt("code") == 0) { answer.toString() }
    shadowOf(Looper.getMainLooper()).idle()
    return answer.get("data")
}
