/*
 * Retrofit endpoints for report image sharing, activation codes and the trial-stage lookup. Each
 * Authorization header defaults to AppConfig.authorizationHeader, evaluated on every call, so
 * callers usually pass only the path id or body.
 */
package app.network.api

import app.common2.AppConfig
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import tech.velvivan.focusnow.data.entity.ActiveEvent
import tech.velvivan.focusnow.data.entity.DateEvent
import tech.velvivan.focusnow.data.entity.ImageSource
import tech.velvivan.focusnow.data.entity.response.ResponseGetUploadAvatarTicketEntity

interface ShareApi {
    /**
     * Uses the same path as confirmShare. POST returns a ResponseGetUploadAvatarTicketEntity,
     * while the PUT sends an ImageSource and returns nothing.
     */
    @POST("report/shareImage/{id}")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun doImageShare(@Header("Authorization") access: String = AppConfig.authorizationHeader,
                             @Path("id") reportId: Int): ResponseGetUploadAvatarTicketEntity

    /**
     * With a Unit return, only completion or a thrown HttpException tells the caller the outcome.
     */
    @PUT("report/shareImage/{id}")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun confirmShare(@Header("Authorization") access: String = AppConfig.authorizationHeader,
                             @Body source: ImageSource,
                             @Path("id") reportId: Int)

    @POST("event/active")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun postActiveCode(@Header("Authorization") access: String = AppConfig.authorizationHeader,
                               @Body eventEntity: ActiveEvent)


    /**
     * The fixed JSON Content-Type header is still attached, even though this GET has no body.
     */
    @GET("event/7-dayTry")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun getStage(@Header("Authorization") access: String = AppConfig.authorizationHeader): DateEvent

}
