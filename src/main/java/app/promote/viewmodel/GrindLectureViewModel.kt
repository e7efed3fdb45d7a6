/*
 * Supplies the lecture screen with promotion banners, lecture data and course pages. Banners load
 * once, when the LiveData first gets an active observer; a failure is logged and nothing is
 * emitted. Lectures load only when getLectures is called, which also publishes them to
 * lecturesData.
 */
package app.promote.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.domain.repository.GrindLectureRepository
import app.domain.repository.PromoteRecordRepository
import app.observable.ValueHolder
import timber.log.Timber
import tech.velvivan.focusnow.data.entity.CourseList
import tech.velvivan.focusnow.data.entity.GrindLectures
import tech.velvivan.focusnow.data.entity.PromoteBanner

class GrindLectureViewModel(
    private val lectureRepository: GrindLectureRepository,
    private val promoteRecordRepository: PromoteRecordRepository,
) : ViewModel() {
    private val lecturesLiveData = ValueHolder<GrindLectures>()
    private val bannerLiveData: LiveData<List<PromoteBanner>> = liveData {
        try {
            // A null list from the repository becomes an empty one, so observers get an empty list
            // rather than null.
            emit(lectureRepository.getPromoteBanners().orEmpty())
        } catch (e: Throwable) {
            Timber.e(e, "GrindLectureViewModel, bannerData")
        }
    }

    val bannerData get() = bannerLiveData

    val lecturesData get() = lecturesLiveData

    suspend fun fetchCourseList(page: Int = 1): CourseList {
        // The page number is passed as the courseId argument.
        return promoteRecordRepository.getCourseList(courseId = page)
    }

    suspend fun getLectures(): GrindLectures {
        val lectures = lectureRepository.getLecture()
        // The same object is returned and published, so the caller and observers see identical
        // data.
        lecturesData.setValue(lectures)
        return lectures
    }
}
