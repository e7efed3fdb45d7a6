/*
 * Declares the training endpoints as Retrofit suspend functions, so each call runs inside a
 * coroutine and the converter turns the JSON body into the declared model. Callers pass the
 * Authorization string on every call, and some calls also pass an X-App-Version string. The plan
 * flow goes from generating a plan out of weekly training days, to fetching today's or a given
 * day's plan, to posting records and self-evaluations, and then to reading reports and summaries.
 * Paths that start with a slash, such as the report ones, resolve from the host root rather than
 * from the base URL's path.
 */
package app.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tech.velvivan.focusnow.train.model.CourseListRecord
import tech.velvivan.focusnow.train.model.DailyRecord
import tech.velvivan.focusnow.train.model.GeneratedTrainPlan
import tech.velvivan.focusnow.train.model.PlanInstance
import tech.velvivan.focusnow.train.model.SelfEvaResult
import tech.velvivan.focusnow.train.model.SelfEvaluateBody
import tech.velvivan.focusnow.train.model.SummaryPlanRecord
import tech.velvivan.focusnow.train.model.SummeryReportData
import tech.velvivan.focusnow.train.model.TrainPlan
import tech.velvivan.focusnow.train.model.TrainRecord
import tech.velvivan.focusnow.train.model.TrainResult
import tech.velvivan.focusnow.train.model.TrainingDaysWeekly

/**
 * Three calls, getReport, getTodayReport and getSummaryReport, fetch a report by id. The first two
 * hand back a raw Gson JsonObject, so parsing falls to the caller, while the summary call returns
 * a typed model. getTrainCourseList pages with defaults, so a call that gives only entityType asks
 * for page 1 with 10 items.
 */
interface TrainingApi {

    /**
     * Posts the weekly training days and gets back a generated plan; unlike addTrainRecord it sets
     * no explicit Content-Type header, leaving that to the body converter.
     */
    @POST("training/plan/generate")
    suspend fun generatePlan(
        @Header("Authorization") authorization: String,
        @Header("X-App-Version") version: String,
        @Body body: TrainingDaysWeekly
    ): GeneratedTrainPlan?

    @GET("training/plan/instance")
    suspend fun getPlanInstance(@Header("Authorization") authorization: String): PlanInstance?

    @Headers( "Content-Type: application/json;charset=UTF-8")
    @POST("training/record/v1/add")
    suspend fun addTrainRecord(
        @Header("Authorization") authorization: String,
        @Header("X-App-Version") version: String,
        @Body body: TrainRecord
    ): TrainResult?

    @POST("training/self_evaluation/add")
    suspend fun addSelfEvaluation(
        @Header("Authorization") authorization: String,
        @Body body: SelfEvaluateBody
    )

    /**
     * Declares no result type, like addSelfEvaluation and getMockTrace, so callers learn only that
     * the request finished or threw.
     */
    @GET("training/plan/progress/{day}")
    suspend fun getPlanProgress(
        @Path("day") day: Int,
        @Header("Authorization") authorization: String
    )

    /**
     * Needs the app version header, whereas getPlanByDay returns the same TrainPlan shape for a
     * numbered day without it.
     */
    @GET("training/plan/today")
    suspend fun getTodayPlan(
        @Header("Authorization") authorization: String,
        @Header("X-App-Version") version: String
    ): TrainPlan?

    @GET("training/plan/{day}")
    suspend fun getPlanByDay(
        @Header("Authorization") authorization: String,
        @Path("day") day: Int
    ): TrainPlan?

    @GET("training/record/course/list")
    suspend fun getTrainCourseList(
        @Header("Authorization") authorization: String,
        @Query("entityType") entityType: Int,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 10
    ): CourseListRecord?

    @GET("training/record/{planId}/list")
    suspend fun getDailyRecords(
        @Header("Authorization") authorization: String,
        @Path("planId") planId: Int
    ): List<DailyRecord>?

    @GET("/report/{id}")
    suspend fun getReport(
        @Path(value = "id") id: Int,
        @Header("X-App-Version") version: String,
        @Header("Authorization") authorization: String
    ): com.google.gson.JsonObject?

    @GET("/report/today/{id}")
    suspend fun getTodayReport(
        @Path(value = "id") id: Int,
        @Header("X-App-Version") version: String,
        @Header("Authorization") authorization: String
    ): com.google.gson.JsonObject?


    @GET("/report/summary/{id}")
    suspend fun getSummaryReport(
        @Path(value = "id") id: Int,
        @Header("Authorization") authorization: String
    ): SummeryReportData?

    @GET("training/record/summary")
    suspend fun getSummaryPlanRecord(@Header("Authorization") authorization: String): SummaryPlanRecord?

    @GET("training/self_evaluation/{id}")
    suspend fun getSelfEvaluation(
        @Path(value = "id") id: Int,
        @Header("Authorization") authorization: String
    ): SelfEvaResult?

    @GET("homework/v1/mockTrace/{day}")
    suspend fun getMockTrace(
        @Header("Authorization") authorization: String,
        @Path(value = "day") day: Int,
    )

}
