/*
 * Retrofit endpoints for homework records, summaries, leaderboards, clock-in traces, themes and
 * raw file downloads. Every method except downloadFile is a suspend function that takes the
 * Authorization header from the caller. downloadFile instead returns a Call, which the caller
 * executes before reading the body. Paths that begin with a slash resolve from the host root, and
 * the rest resolve relative to the base URL.
 */
package app.network.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url
import tech.velvivan.focusnow.train.model.ClockInInfo
import tech.velvivan.focusnow.train.model.HomeworkHistoryList
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.HomeworkRecordList
import tech.velvivan.focusnow.train.model.Ranking
import tech.velvivan.focusnow.train.model.SummaryInfo
import tech.velvivan.focusnow.train.model.ThemeData
import tech.velvivan.focusnow.train.model.TrainResult

interface HomeworkApi {

    /**
     * Retrofit leaves a null subject out of the query string, so the list is then not filtered by
     * subject.
     */
    @GET("homework/v1/record/list")
    suspend fun getHomeworkHistory(
        @Header("Authorization") authorization: String,
        @Query("startTime") startTime: Long,
        @Query("endTime") endTime: Long,
        @Query("subject") subject: String?,
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sortType") sortType: Int,
    ): HomeworkHistoryList

    @GET("/homework/v1/record/summary")
    suspend fun getHomeworkSummary(@Header("Authorization") authorization: String): SummaryInfo

    /**
     * Path values are bound by placeholder name, so the parameter order differing from the URL
     * order has no effect.
     */
    @PUT("/homework/v1/leaderboard/{period}/{elector}/like")
    suspend fun likeLeaderboardEntry(
        @Header("Authorization") authorization: String,
        @Path("elector") elector: String,
        @Path("period") period: String,
    ): Boolean

    @GET("homework/v1/leaderboard/{period}/{area}")
    suspend fun getLeaderboard(
        @Header("Authorization") authorization: String,
        @Path("area") area: Int,
        @Path("period") period: String,
    ): Ranking

    /**
     * App version and coordinates travel as headers, not in the body. Retrofit binds parameters by
     * annotation, so placing the body between headers does not matter.
     */
    @POST("homework/v1/record/add")
    suspend fun addHomeworkRecord(
        @Header("Authorization") authorization: String,
        @Header("X-App-Version") version: String,
        @Body homeworkRecord: HomeworkRecord,
        @Header("X-Geo-Longitude") longitude: String,
        @Header("X-Geo-Latitude") latitude: String,
    ): TrainResult

    @GET("/homework/v1/record/trace")
    suspend fun getClockInTrace(
        @Header("Authorization") authorization: String,
        @Query("startTime") startTime: Long,
        @Query("endTime") endTime: Long,
    ): List<ClockInInfo>

    /**
     * When callers omit paging, the defaults fetch page 1 with up to 150 records.
     */
    @GET("homework/record/list/{pageNo}/{pageSize}")
    suspend fun getHomeworkRecord(@Header("Authorization") authorization: String, @Path("pageNo") pageNo: Int = 1, @Path("pageSize") pageSize: Int = 150): HomeworkRecordList

    @GET
    @Streaming
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>

    /**
     * pageSize defaults to Int.MAX_VALUE, so a single request asks for all themes.
     */
    @GET("app/theme/list/{pageNo}/{pageSize}")
    suspend fun getThemeList(@Header("Authorization") authorization: String, @Path("pageNo") pageNo: Int = 1, @Path("pageSize") pageSize: Int = Int.MAX_VALUE): ThemeData

}
