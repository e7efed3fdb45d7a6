/*
 * Retrofit suspend endpoints for course data. The wear list is fetched without an Authorization
 * header, while the detail and paged-list calls take one from the caller.
 */
package app.network.api

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import tech.velvivan.focusnow.train.model.CourseDetail
import tech.velvivan.focusnow.train.model.TrainCourseList
import tech.velvivan.focusnow.train.model.WearCourse

interface CourseApi {
    @GET("course/wear/list")
    suspend fun getWearCourseList(): List<WearCourse>

    @GET("course/{id}/detail")
    suspend fun getCourseDetail(
        @Header("Authorization") authorization: String,
        @Path("id") classId: Int,
    ): CourseDetail

    /**
     * Paging goes into the path and subCategory into the query string, e.g.
     * course/list/1/20?subCategory=3.
     */
    @GET("course/list/{pageNo}/{pageSize}")
    suspend fun getCourseList(
        @Header("Authorization") authorization: String,
        @Path("pageNo") pageNo: Int,
        @Path("pageSize") pageSize: Int,
        @Query("subCategory") subCategory: Int,
    ): TrainCourseList
}
