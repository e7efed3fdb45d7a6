/*
 * Answers questions about the current connection and the location settings through the system
 * connectivity and location services. Each function holds no state and looks up the service from
 * the given Context on every call, so results reflect that moment. getNetworkType picks between a
 * capability check and an older NetworkInfo check by platform level, while the isX helpers all
 * read the active NetworkInfo.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

@SuppressLint("MissingPermission")
object NetworkUtils {

    private fun activeNetworkInfo(context: Context): NetworkInfo? {
        return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    }

    fun getNetworkType(context: Context): NetworkType {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Levels 23 and up take this branch, where getActiveNetwork exists.
            return if (Build.VERSION.SDK_INT > 22) {
                // Android 6.0(23)以后的WIFI和CELLULAR判断可以通过NetworkCapabilities
                val nc = manager.getNetworkCapabilities(manager.getActiveNetwork())
                // A network needs both the internet and the validated capability; e.g. a Wi-Fi
                // link whose internet check has not passed yields UnKnown, not WIFI.
                if (nc == null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || !nc.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    NetworkType.UnKnown
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    NetworkType.WIFI
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    NetworkType.Cellular
                } else {
                    NetworkType.UnKnown
                }
            } else {
                var Type = NetworkType.UnKnown
                //获取ConnectivityManager对象对应的NetworkInfo对象
                //获取WIFI连接的信息
                val isWifiConnected: Boolean
                //获取移动数据连接的信息
                val isMobileConnected: Boolean
                val networkInfo = manager.activeNetworkInfo
                // True for a connected active network of any type, so it gates both results below;
                // a connecting or absent network stays UnKnown.
                val haveConnectedWifi = networkInfo != null && networkInfo.isConnected
                isWifiConnected = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
                isMobileConnected = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE
                if (haveConnectedWifi) {
                    if (isWifiConnected)
                        Type = NetworkType.WIFI
                    else if (isMobileConnected) {
                        Type = NetworkType.Cellular
                    }
                }
                Type
            }
        }

    fun isMobile(context: Context): Boolean {
        val info = activeNetworkInfo(context)
        return info != null && info.type == ConnectivityManager.TYPE_MOBILE
    }

    fun isLocationEnabled(context: Context): Boolean {
        // This one model and manufacturer pair is reported as enabled without asking the location
        // service.
        if (Build.MODEL == "xstv-848" && Build.MANUFACTURER == "xstv")
            return true

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider being enabled counts, and any exception from the lookup is reported as
        // disabled.
        return try {
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            gps || network
        } catch (_: Exception) {
            false
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val info = activeNetworkInfo(context)
        // Tests availability rather than connection, so an available but not yet connected network
        // still returns true.
        return info != null && info.isAvailable
    }

    fun isWifi(context: Context): Boolean {
        val info = activeNetworkInfo(context)
        return info != null && info.type == ConnectivityManager.TYPE_WIFI
    }

    enum class NetworkType {
        WIFI, Cellular, UnKnown
    }
}
