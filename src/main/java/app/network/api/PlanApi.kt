/*
 * Declares the planet and training-plan endpoints as suspending Retrofit calls; each sends only
 * the caller's Authorization header value, with no body or query, and returns a nullable entity.
 */
package app.network.api

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import tech.velvivan.focusnow.data.entity.PlanetCareer
import tech.velvivan.focusnow.data.entity.PlanetResource
import tech.velvivan.focusnow.data.entity.UnLockLandElement
import tech.velvivan.focusnow.data.entity.UnlockProgress
import tech.velvivan.focusnow.train.model.PlanInstance

/**
 * The two POST calls, element unlock and energy charge, carry no body or parameters beyond the
 * Authorization header; the charge reply is parsed as a bare Int rather than an entity.
 */
interface PlanApi {
    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("planet/mainlands")
    suspend fun fetchMainlands(@Header("Authorization") authorization: String): List<PlanetResource>?

    @GET("training/plan/instance")
    suspend fun fetchPlanInstance(@Header("Authorization") authorization: String): PlanInstance?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("planet/career")
    suspend fun fetchPlanetCareer(@Header("Authorization") authorization: String): PlanetCareer?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("planet/unlock/progress")
    suspend fun fetchUnlockProgress(@Header("Authorization") authorization: String): UnlockProgress?

    @POST("planet/element/unlock")
    suspend fun unlockElement(@Header("Authorization") authorization: String): UnLockLandElement?

    @POST("planet/energy/charge")
    suspend fun chargeEnergy(@Header("Authorization") authorization: String): Int?
}
