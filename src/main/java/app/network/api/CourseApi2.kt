/*
 * Describes the course, plan, question, history and like endpoints as suspending Retrofit calls,
 * each taking the Authorization header value as its first argument from the caller. Bodies go out
 * as entity objects, and replies come back as nullable entities or lists; calls that return Unit?
 * discard any reply body. Paths with a leading slash resolve against the host root rather than
 * under the base URL's path, unlike the relative ones.
 */
package app.network.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import tech.velvivan.focusnow.data.entity.AnswerRecord
import tech.velvivan.focusnow.data.entity.CategoryCourses
import tech.velvivan.focusnow.data.entity.CourseIds
import tech.velvivan.focusnow.data.entity.CourseList
import tech.velvivan.focusnow.data.entity.CoursePlanIds
import tech.velvivan.focusnow.data.entity.CourseProgress
import tech.velvivan.focusnow.data.entity.CourseProgressInfo
import tech.velvivan.focusnow.data.entity.CourseRecord
import tech.velvivan.focusnow.data.entity.CourseReport
import tech.velvivan.focusnow.data.entity.CourseUnitDetails
import tech.velvivan.focusnow.data.entity.GrindLectures
import tech.velvivan.focusnow.data.entity.MineCourses
import tech.velvivan.focusnow.data.entity.PromoteBanner
import tech.velvivan.focusnow.data.entity.PromoteRecord
import tech.velvivan.focusnow.data.entity.QuestionList
import tech.velvivan.focusnow.data.entity.SuccessResponse

/**
 * Retrofit's create turns this interface into an implementation; the interface itself keeps no
 * state, so any ordering between calls is set only by their callers.
 */
interface CourseApi2 {
    /**
     * Sends a CourseProgress body with PUT and gets back the server's CourseProgressInfo; the
     * course report pair further down uses the same split of GET to read and PUT to write on one
     * path.
     */
    @PUT("oc/course/progress")
    suspend fun updateCourseProgress(
        @Header("Authorization") authorization: String,
        @Body courseProgress: CourseProgress
    ): CourseProgressInfo?

    @POST("oc/question/info")
    suspend fun fetchQuestions(
        @Header("Authorization") authorization: String,
        @Body courseIds: CourseIds
    ): List<QuestionList>?

    @POST("oc/question/answer")
    suspend fun submitAnswers(
        @Header("Authorization") authorization: String,
        @Body answers: List<AnswerRecord>
    ): Unit?

    @Headers(
        "Content-Type: application/json;charset=UTF-8"
    )
    /**
     * The plan id travels as the course_plan_id query parameter, so a call with id 7 requests
     * oc/plan/details?course_plan_id=7 relative to the base URL; oc/plan/mine likewise pairs a GET
     * that lists plans with a POST that adds the ids in a CoursePlanIds body.
     */
    @GET("oc/plan/details")
    suspend fun getPlanDetails(
        @Header("Authorization") authorization: String,
        @Query("course_plan_id") coursePlanId: Int
    ): CourseUnitDetails?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("oc/plan/all")
    suspend fun listAllPlans(@Header("Authorization") authorization: String): List<CategoryCourses>?


    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("/lecture/v1/list")
    suspend fun listLectures(
        @Header("Authorization") authorization: String,
        @Query("category") category: Int,
        @Query("pageNo") page: Int,
        @Query("pageSize") size: Int
    ): CourseList?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("oc/plan/mine")
    suspend fun listMinePlans(
        @Header("Authorization") authorization: String,
    ): MineCourses?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("oc/plan/mine")
    suspend fun addPlan(
        @Header("Authorization") authorization: String,
        @Body coursePlanIds: CoursePlanIds
    ): SuccessResponse?

    @GET("oc/course/report")
    suspend fun getCourseReport(
        @Header("Authorization") authorization: String,
        @Query("course_id") courseId: Int
    ): CourseReport?

    @PUT("oc/course/report")
    suspend fun updateCourseReport(
        @Header("Authorization") authorization: String,
        @Body courseRecords: CourseRecord
    ): Unit?

    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("oc/course/history")
    suspend fun listHistory(
        @Header("Authorization") authorization: String
    ): List<PromoteRecord>?

    @DELETE("oc/course/history")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun deleteHistory(
        @Header("Authorization") authorization: String,
        @Query("course_ids") courseIds: String
    ): SuccessResponse?

    @POST("oc/course/like")
    suspend fun likeCourses(
        @Header("Authorization") authorization: String,
        @Query("course_ids") courseIds: String
    ): Unit?

    @POST("oc/course/unlike")
    suspend fun unlikeCourses(
        @Header("Authorization") authorization: String,
        @Query("course_ids") courseIds: String
    ): Unit?

    @POST ("oc/course/unlike")
    /**
     * Targets the same oc/course/unlike POST as unlikeCourses but parses the reply as a
     * SuccessResponse instead of discarding it; in both, the course ids go as one course_ids query
     * string, and the like and history-delete calls pass them the same way.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun unlikeCoursesConfirmed(
        @Header("Authorization") authorization: String,
        @Query("course_ids") courseIds: String
    ): SuccessResponse?

    @GET("/oc/course/liked")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun listLikedCourses(
        @Header("Authorization") authorization: String
    ): List<PromoteRecord>?

    @GET("/course/news")
    suspend fun listNews(
        @Header("Authorization") authorization: String,
    ): List<PromoteBanner>?

    @GET("family/lecture")
    @Headers("Content-Type: application/json;charset=UTF-8")
    suspend fun getFamilyLectures(@Header("Authorization") authorization: String): GrindLectures?
}
