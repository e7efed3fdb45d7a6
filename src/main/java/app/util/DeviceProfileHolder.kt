package app.util

import android.os.Build

/**
 * Holds this phone's brand/model profile, read once from Build. No profile is held while the
 * model is unknown.
 */
object DeviceProfileHolder {

    class DeviceProfile(private val brand: String?, private val model: String?) {
        fun getBrand(): String? = brand
        fun getModel(): String? = model
    }

    private var profile: DeviceProfile? = null

    fun getProfile(): DeviceProfile? {
        if (profile == null && !Build.MODEL.isNullOrEmpty()) {
            profile = DeviceProfile(Build.BRAND, Build.MODEL)
        }
        return profile
    }
}
