/*
 * Declares the account endpoints as Retrofit suspend functions: reading and patching the profile,
 * division data, password reset, phone change, career training, hardware info, feedback and avatar
 * upload. Every call takes the caller's Authorization string, and JSON bodies go through the
 * converter as the declared request types. Feedback and avatar use multipart requests, with each
 * form field and the file sent as separate parts. Paths beginning with a slash resolve from the
 * host root, the others from the base URL's path.
 */
package app.network.api

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import tech.velvivan.focusnow.data.entity.Career
import tech.velvivan.focusnow.data.entity.Division
import tech.velvivan.focusnow.data.entity.DivisionDetail
import tech.velvivan.focusnow.data.entity.UpdateUserInfo
import tech.velvivan.focusnow.data.entity.UpdateUserInfoRep
import tech.velvivan.focusnow.data.entity.UserHardWare
import tech.velvivan.focusnow.data.entity.UserInfo
import tech.velvivan.focusnow.data.entity.VerifyCode
import tech.velvivan.focusnow.data.entity.request.RequestResetPassWordEntity
import tech.velvivan.focusnow.data.entity.response.ResponseUserFeedbackEntity

/**
 * submitFeedback may be called with a null file part, which Retrofit leaves out of the request,
 * while uploadAvatar requires a file and returns a String. updateUserHardware declares no result.
 */
interface UserApi {

    /**
     * getUserInfo and updateUserInfo share the user/info path and differ only by method, GET to
     * read and PATCH to change.
     */
    @Headers( "Content-Type: application/json;charset=UTF-8")
    @GET("user/info")
    suspend fun getUserInfo(@Header("Authorization") authorization: String): UserInfo?

    @GET("user/division")
    suspend fun getDivision(@Header("Authorization") authorization: String): Division?

    @Headers( "Content-Type: application/json;charset=UTF-8")
    @PATCH("user/info")
    suspend fun updateUserInfo(
        @Header("Authorization") authorization: String,
        @Body body: UpdateUserInfo
    ): UpdateUserInfoRep?

    @Headers( "Content-Type: application/json;charset=UTF-8")
    @PATCH("/account/password")
    suspend fun resetPassword(
        @Header("Authorization") authorization: String,
        @Body body: RequestResetPassWordEntity
    ): Boolean?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("division/list")
    suspend fun getDivisionList(
        @Header("Authorization") auth: String
    ): List<DivisionDetail>?

    @Multipart
    @POST("/user/feedback/submit")
    suspend fun submitFeedback(
        @Header("Authorization") authorization: String,
        @Part("feedbackText") feedbackText: String,
        @Part("feedbackType") feedbackType: Int,
        @Part("contacts") contacts: String,
        @Part("version") version: String,
        @Part("firmwareVersion") firmwareVersion: String,
        @Part("osVersion") osVersion: String,
        @Part file: MultipartBody.Part?
    ): ResponseUserFeedbackEntity?

    /** Binds a new phone (account) with the code sent to it; the answer is the updated user. */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @PATCH("/user/phone")
    suspend fun changePhone(
        @Header("Authorization") authorization: String,
        @Body body: VerifyCode
    ): UserInfo?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("user/career/training")
    suspend fun getCareerTraining(
        @Header("Authorization") auth: String
    ): Career?

    @Multipart
    @POST("/user/info/avatar")
    suspend fun uploadAvatar(
        @Header("Authorization") authorization: String,
        @Part file: MultipartBody.Part
    ): String?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @PATCH("user/hardware")
    suspend fun updateUserHardware(
        @Header("Authorization") authorization: String,
        @Body body: UserHardWare
    )

}
