/*
 * Sends tracking events fire-and-forget: buryPoint launches on GlobalScope, calls the lazily
 * created TrackApi service, and logs any exception at debug level instead of rethrowing it.
 */
package app.media.player

import app.network.api.TrackApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

val trackApi : TrackApi by lazy {
    ApiClientHolder.getInstance().createService(TrackApi::class.java)
}

fun buryPoint(umengKey: String, c: Any? = null) {
    GlobalScope.launch {
        try {
            trackApi.uploadTrack(k = umengKey, c = c)
        } catch (ex: Exception) {
            Timber.d("Bury Point Ex:$ex")
        }
    }
}
