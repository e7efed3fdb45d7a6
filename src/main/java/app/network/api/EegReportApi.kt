package app.network.api

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import tech.velvivan.focusnow.data.entity.EEGReport

interface EegReportApi {
    /**
     * url is absolute (ServerConfig.eegReportUrl()) and overrides the Retrofit base URL for this
     * call only.
     */
    @POST
    fun uploadEegReport(@Url url: String, @Body eegReport: EEGReport): Completable
}
