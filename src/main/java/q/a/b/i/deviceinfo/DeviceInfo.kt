/*
 * Gathers device and app identity strings: a trimmed app version, brand-model labels from the OS
 * build and from a stored device profile, a device id, the found headband serial and a client
 * token from shared preferences. Each getter reads its source again on every call.
 */
package q.a.b.i.deviceinfo

import android.os.Build
import app.headband.HeadbandManager
import app.util.DeviceProfileHolder
import app.util.DeviceUtil
import app.util.SharedPrefs
import com.aliyun.clientinforeport.util.AppUtils
import tech.velvivan.focusnow.FocusApp
import app.log.LogUtil
import java.util.Locale

object DeviceInfo {
fun getEmptyFallback(): String = ""

/**
 * For example, "2.3.1-beta" becomes "2.3.1", and a null version becomes "".
 */
fun getAppVersion(): String {
    var appVersion = AppUtils.getAppVersion(FocusApp.AppContextHolder.getApplication()) ?: ""
    LogUtil.log("BobVersion:$appVersion")
    // Drop everything from the first '-' on
    if (appVersion.contains("-")) {
        appVersion = appVersion.substring(0,appVersion.indexOf("-"))
    }
    return appVersion
}

fun getDeviceBrandModel(): String {
    // The brand is upper-cased under a fixed locale, so "xiaomi" with model "M2012" always gives
    // "XIAOMI-M2012".
    val brand = Build.BRAND?.uppercase(Locale.CHINA) ?: ""
    val model = Build.MODEL
    return "$brand-$model"
}

fun getChannelName(): String {
    val customerInfo = DeviceUtil.getDeviceIdOrDefault()
    return customerInfo
}

/** The serial of the headband found (HeadbandManager), empty before one is found. */
fun getEmptyPlaceholder(): String = HeadbandManager.serialNumber

fun getDeviceTag(): String {
    // Returns an empty tag when no profile is stored.
    val profile = DeviceProfileHolder.getProfile() ?: return ""
    val brand = profile.getBrand()?.uppercase(Locale.CHINA)
    // At most 64 characters
    return "$brand-${profile.getModel()}".take(64)
}

/**
 * Returns the empty default when nothing is stored under this key.
 */
fun getClientToken(): String {
    return SharedPrefs.get(
        FocusApp.AppContextHolder.getApplication(), "X-Client-Token", ""
    ) as String
}

/**
 * Java sees this as appVersionValue(), and each read recomputes and logs the version.
 */
@get:JvmName("appVersionValue") val appVersion: String get() = getAppVersion()
}
