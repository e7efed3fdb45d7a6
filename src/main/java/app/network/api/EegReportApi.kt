package app.network.api

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import tech.velvivan.focusnow.data.entity.EEGReport

interface EegReportApi {
    /**
     * An absolute URL here overrides the Retrofit base URL for this call only.
     */
    @POST("http://203.0.113.10:3000/eeg/focus1")
    fun uploadEegReport(@Body eegReport: EEGReport): Completable
}
