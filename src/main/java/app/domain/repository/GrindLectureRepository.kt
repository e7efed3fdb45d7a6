/*
 * Fetches promotion banners fresh on every call and caches the lecture data after its first
 * successful fetch.
 */
package app.domain.repository

import app.common2.AppConfig
import app.network.api.CourseApi2
import tech.velvivan.focusnow.data.entity.GrindLectures
import tech.velvivan.focusnow.data.entity.PromoteBanner

class GrindLectureRepository(private val promoteServiceApi: CourseApi2) {

    /**
     * Public and writable, so setting it to null makes getLecture fetch again.
     */
    var lecture: GrindLectures? = null

    suspend fun getPromoteBanners(): List<PromoteBanner>? {
        return promoteServiceApi.listNews(AppConfig.getAuthorizationHeader())
    }

    suspend fun getLecture(): GrindLectures {
        return if (lecture != null) {
            lecture!!
        } else {
            // A null response throws at !! and leaves lecture null.
            val lectures = promoteServiceApi.getFamilyLectures(AppConfig.getAuthorizationHeader())!!
            lecture = lectures
            lectures
        }
    }
}
