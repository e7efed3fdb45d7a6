package testsupport

import android.net.InetAddresses
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric answers isNumericAddress by resolving the name, so "localhost" counts as an IP
 * address there, unlike on a device; the OSS SDK then takes the stand-in's host (focus.oss) for an IP
 * endpoint, whose Host header it takes from a setting the app leaves unset, and the share upload fails.
 */
@Implements(InetAddresses::class)
class ShadowInetAddresses {
    companion object {
        @JvmStatic
        @Implementation
        fun isNumericAddress(address: String): Boolean = address.matches(Regex("[0-9.]+|\\[?[0-9a-fA-F:]+]?"))
    }
}
