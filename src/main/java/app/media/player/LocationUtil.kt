/*
 * Reads the device's last known location from Android's LocationManager and reports it as a
 * coordinate pair. getLocationCoordinates calls getCurrentLocation, which stores the
 * LocationManager in the shared field. It prefers the network provider's cached fix and falls back
 * to GPS. The provider getters return a fix only when fine or coarse location permission is
 * granted, and never request a new fix.
 */
package app.media.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import tech.velvivan.focusnow.FocusApp
import timber.log.Timber

object LocationUtil {
    /**
     * Assigned on every getCurrentLocation call; isGpsEnabled and isNetworkEnabled read it, so
     * that call must run before them.
     */
    lateinit var locationManager: LocationManager

    /**
     * Returns longitude first, then latitude; with no enabled provider, no permission or no cached
     * fix it returns (0.0, 0.0).
     */
    fun getLocationCoordinates(): Pair<Double, Double> {
        val location = getCurrentLocation()
        location?.let {
            return Pair(it.longitude, it.latitude)
        }
        return Pair(0.0, 0.0)
    }

    private fun getCurrentLocation(): Location? {
        locationManager = FocusApp.app.getSystemService(Context.LOCATION_SERVICE)  as LocationManager
        // Only logs when both providers are off; the lookups below still run and then yield null.
        if (!isGpsEnabled() && !isNetworkEnabled()) {
            Timber.i("请打开手机定位～")
        }
        var lastKnownLocation: Location? = null
        //获取当前可用的位置控制器
        if(isNetworkEnabled()) {
            //是否为网络位置控制器
            if (getNetworkLocation(locationManager) != null) {
                lastKnownLocation = getNetworkLocation(locationManager)
                return lastKnownLocation
            }
        }
        // Reached when the network provider is off or has no fix; lastKnownLocation stays null if
        // GPS also yields nothing.
        if(isGpsEnabled()) {
            //是否为GPS位置控制器
            if (getGpsLocation(locationManager) != null) {
                lastKnownLocation = getGpsLocation(locationManager)
            }
        }
        return lastKnownLocation
    }
    fun getGpsLocation(locationManager: LocationManager): Location? {
        var location: Location? = null
        if (ContextCompat.checkSelfPermission(FocusApp.app, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(FocusApp.app, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
        return location
    }

    private fun isGpsEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun isNetworkEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun getNetworkLocation(locationManager: LocationManager): Location? {
        var location: Location? = null

        if (ContextCompat.checkSelfPermission(FocusApp.app, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(FocusApp.app, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
        return location
    }

}
