/*
 * Sends a tracking event as GET query parameters, and only k lacks a default. The defaults that
 * read the clock, UserSession and DeviceInfo are evaluated on each call, and a null c is left out
 * of the URL.
 */
package app.network.api

import app.di.UserSession
import q.a.b.i.deviceinfo.DeviceInfo
import retrofit2.http.GET
import retrofit2.http.Query

interface TrackApi {
    @GET("track/data/upload")
    suspend fun uploadTrack(
        @Query("ch") ch: String = "7e",
        @Query("k") k: String,
        @Query("t") t: Long = System.currentTimeMillis(),
        @Query("sr") sr: Int = 1,
        @Query("c") c: Any? = null,
        @Query("u") u: String = UserSession.userId,
        @Query("s") s: String = DeviceInfo.getChannelName(),
    )
}
