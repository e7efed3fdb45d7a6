/*
 * Caches course plans, categories, the user's own plans and per-course unit details fetched
 * through CourseApi2 and CategoryApi, so each getter goes to the network only when its cache is
 * null or lacks the key. addCourse clears the course caches after a successful add, and
 * reloadMineCourses clears every cache before refetching the user's plans.
 */
package app.domain.repository

import android.util.SparseArray
import app.common2.AppConfig
import app.network.api.CategoryApi
import app.network.api.CourseApi2
import tech.velvivan.focusnow.data.entity.Category
import tech.velvivan.focusnow.data.entity.CategoryCourses
import tech.velvivan.focusnow.data.entity.CoursePlanIds
import tech.velvivan.focusnow.data.entity.CourseUnitDetails
import tech.velvivan.focusnow.data.entity.MineCourses
import tech.velvivan.focusnow.data.entity.SuccessResponse

class FocusPromoteRepository(
    private val promoteServiceApi: CourseApi2,
    private val promoteCourseServiceApi: CategoryApi
) {

    private var mineCourses: MineCourses? = null

    private var courseList: List<CategoryCourses>? = null

    private var categories: List<Category>? = null

    /**
     * Keyed by course id; indexOfKey separates a stored entry from an absent one.
     */
    private val courseUnitDetails = SparseArray<CourseUnitDetails>()

    suspend fun addCourse(courseIds: List<Int>): SuccessResponse {
        // The !! throws a NullPointerException on a null response, so no cache is touched in that
        // case.
        val response =
            promoteServiceApi.addPlan(AppConfig.getAuthorizationHeader(), CoursePlanIds(courseIds))!!
        // Only an exact message of "Success" clears the caches, and categories stay cached here.
        if (response.message == "Success") {
            mineCourses = null
            courseList = null
            courseUnitDetails.clear()
        }
        return response
    }

    suspend fun getAllCategory(): List<Category> {
        return if (categories != null) {
            categories!!
        } else {
            val allCategories =
                promoteCourseServiceApi.listCategories(AppConfig.getAuthorizationHeader())!!
            categories = allCategories
            allCategories
        }
    }

    suspend fun getAllCourses(): List<CategoryCourses> {
        return if (courseList != null) {
            courseList!!
        } else {
            val allCourses = promoteServiceApi.listAllPlans(AppConfig.getAuthorizationHeader())!!
            courseList = allCourses
            allCourses
        }
    }

    suspend fun getCourseUnitDetails(courseId: Int): CourseUnitDetails {
        val idx = courseUnitDetails.indexOfKey(courseId)
        return if (idx >= 0) {
            courseUnitDetails.get(courseId)
        } else {
            val details =
                promoteServiceApi.getPlanDetails(AppConfig.getAuthorizationHeader(), courseId)!!
            courseUnitDetails.put(courseId, details)
            details
        }
    }

    suspend fun getMineCourses(): MineCourses {
        return if (mineCourses != null) {
            mineCourses!!
        } else {
            // Any Throwable, including the NullPointerException from a null result, returns an
            // empty MineCourses that is not cached, so the next call tries the service again.
            try {
                mineCourses = promoteServiceApi.listMinePlans(AppConfig.getAuthorizationHeader())
                mineCourses!!
            } catch (e: Throwable) {
                MineCourses(null, null, null)
            }
        }
    }

    /**
     * Clears all four caches, whereas addCourse keeps categories, then refetches through
     * getMineCourses.
     */
    suspend fun reloadMineCourses(): MineCourses {
        mineCourses = null
        courseList = null
        categories = null
        courseUnitDetails.clear()
        return getMineCourses()
    }


}
