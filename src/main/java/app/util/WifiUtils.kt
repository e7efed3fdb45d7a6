/*
 * Reads Wi-Fi state through a WifiManager taken from the application context on first use; getSsid
 * removes quote characters and gives null without connection info.
 */
package app.util

import android.content.Context
import android.net.wifi.WifiManager
import tech.velvivan.focusnow.FocusApp

object WifiUtils {
    var wifiManager: WifiManager = FocusApp.appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun getSsid(): String? {
        return wifiManager.connectionInfo?.ssid?.replace("\"", "")
    }

    fun isWifiEnabled(): Boolean {
        return wifiManager.isWifiEnabled
    }

}
