/*
 * Fetches liked courses, lecture lists and play history from CourseApi2, sending the authorization
 * header from AppConfig with every call. Liked courses and play history are held in per-instance
 * caches after their first load. Each remove method sends a comma-joined id string to the server
 * and then drops the matching cache, so the next get call fetches again. Lecture lists are never
 * cached.
 */
package app.domain.repository

import android.util.Log
import app.common2.AppConfig
import app.network.api.CourseApi2
import tech.velvivan.focusnow.data.entity.CourseList
import tech.velvivan.focusnow.data.entity.PromoteRecord
import tech.velvivan.focusnow.data.entity.SuccessResponse

class PromoteRecordRepository constructor(promoteServiceApi: CourseApi2) {

    private val service = promoteServiceApi

    private var playHistoryCache: List<PromoteRecord>? = null
    private var collectionCache: List<PromoteRecord>? = null

    suspend fun getCourseCollection(): List<PromoteRecord> {

        // Once a list is held, it is returned without any network call until
        // removeCollectionRecord clears it.
        collectionCache?.let { return it }

        //1.请求网络
        val request: List<PromoteRecord> =
            service.listLikedCourses(AppConfig.getAuthorizationHeader())!!

        Log.i(TAG, "getCourseCollection")

        //2.缓存数据
        collectionCache = request
        return collectionCache!!
    }

    suspend fun getCourseList(courseId: Int): CourseList{
        return service.listLectures(
            category = courseId, page = STATE_ONE, size = Int.MAX_VALUE, authorization = AppConfig.getAuthorizationHeader()
        )!!
    }

    suspend fun getCourseVideoPlayHistory(): List<PromoteRecord> {


        // Same caching rule as the collection: a held list is returned as-is until
        // removeCourseVideoPlayHistory clears it.
        playHistoryCache?.let { return it }

        //1.请求网络
        val request: List<PromoteRecord> = service.listHistory(AppConfig.getAuthorizationHeader())!!

        //2.缓存数据
        Log.i(TAG, "getCourseVideoPlayHistory")
        playHistoryCache = request
        return playHistoryCache!!
    }

    suspend fun removeCollectionRecord(ids: IntArray): SuccessResponse {

        //1.请求网络
        var idsStr = ""
        // Joins the ids in array order, so [3, 7, 9] becomes "3,7,9".
        ids.forEachIndexed{ index, i ->
            idsStr = if(index == 0){
                "$i"
            } else{
                "$idsStr,$i"
            }
        }
        val response: SuccessResponse = service.unlikeCoursesConfirmed(authorization = AppConfig.getAuthorizationHeader(), courseIds = idsStr)!!
        //2.清除缓存
        Log.i(TAG, "removeCollectionRecord")
        // Cleared only after the server call returns, so the next getCourseCollection reloads from
        // the network.
        collectionCache = null
        return response
    }

    suspend fun removeCourseVideoPlayHistory(ids: IntArray): SuccessResponse {
        var idsStr = ""
        ids.forEachIndexed{ index, i ->
            idsStr = if(index == 0){
                "$i"
            } else{
                "$idsStr,$i"
            }
        }

        val ret = service.deleteHistory(authorization = AppConfig.getAuthorizationHeader(), courseIds = idsStr)!!
        Log.i(TAG, "removeCourseVideoPlayHistory")
        // Cleared after the delete call, so the next getCourseVideoPlayHistory fetches fresh data.
        playHistoryCache = null
        return ret
    }

    companion object {
        const val TAG = "PromoteRecordRepository";
        const val STATE_ONE = 1;
        const val STATE_TWO = 2;
    }
}
