/*
 * Drives a course video screen for the repository's current course: playback progress, the like
 * state and the course report. The first restoreData call loads the server's attention record into
 * the inherited collector. Completing the video marks progress as full, calls release(), uploads
 * collected attention, then reads the report back. The timer reads the player position through
 * IntervalConfig, whose position lambda the player screen sets.
 */
package app.promote.viewmodel

import androidx.lifecycle.viewModelScope
import app.common2.AppConfig
import app.common2.getString as getString2
import app.focus.attention.RewardTaskViewModel
import app.focus.attention.toEegData
import app.network.api.CourseApi2
import app.observable.ValueHolder
import app.course.CourseRepository
import app.course.liked
import app.course.progressPercent
import app.course.progressTime
import app.util.TimeRange
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.CourseReport
import tech.velvivan.focusnow.data.entity.Question
import tech.velvivan.focusnow.data.entity.UnitCourse
import tech.velvivan.focusnow.domain.model.course.EEGData

class FocusCourseVideoViewModel(
    private val repository: CourseRepository,
    private val api: CourseApi2,
) : RewardTaskViewModel() {
    /**
     * Lazy, so timer reads and whoever sets position share one IntervalConfig instance.
     */
    private val intervalConfig by lazy { IntervalConfig() }

    override val timer: TimeRange get() = intervalConfig

    /**
     * Set before the fetch starts and never reset, so repeated restoreData calls launch at most
     * one fetch, even if that fetch fails.
     */
    var reportFetched = false

    /**
     * Seeded from unitCourse.liked on first access; toggleLike keeps it in step afterwards.
     */
    val likedLiveData by lazy { ValueHolder<Boolean>(unitCourse.liked) }
    val reportLiveData by lazy { ValueHolder<CourseReport>() }

    /** Fetches the report once, with the attention record the server keeps for the course. */
    fun restoreData() {
        if (!reportFetched) {
            reportFetched = true
            fetchReport(upload = true)
        }
    }

    // Uploads the attention recorded so far, if any, before the report is fetched.
    private suspend fun awaitPlaceholder() {
        val data = eegData
        if (data.attentionData.isNotEmpty()) {
            repository.uploadEegData(data)
        }
    }

    /** Sends how far (ms) the video got, and keeps it and the share watched on the course. */
    fun reportProgress(position: Long, duration: Long) {
        // Integer division drops the remainder: position 95500 ms gives progressTime 95.
        unitCourse.progressTime = (position / 1000).toInt()
        // maxOf stops the share dropping after a seek back: with 0.8 stored, position 30000 of
        // 60000 gives 0.5, so 0.8 stays. The division is a float one, so duration 0 with a
        // positive position gives Infinity rather than throwing.
        unitCourse.progressPercent = maxOf(unitCourse.progressPercent, position.toFloat() / duration)
        viewModelScope.launch {
            try {
                // Failures are only logged; the local course fields already hold the new values.
                repository.reportProgress(unitCourse.progressTime)
            } catch (e: Throwable) {
                Timber.e(e)
            }
        }
    }

    /** The video played to its end: all of it is watched, the session is done and its report uploaded and read back. */
    fun completeVideo(duration: Long) {
        // Passing the duration as the position sets progressTime to the full length and, for a
        // nonzero duration, progressPercent to 1.
        reportProgress(duration, duration)
        release()
        uploadReport()
    }

    private fun fetchReport(upload: Boolean = false) {
        viewModelScope.launch {
            try {
                val response =
                    api.getCourseReport(AppConfig.authorizationHeader, unitCourse.id)
                if (upload) {
                    // Only the fetch started by restoreData loads the server's attention record
                    // into the collector; later fetches only refresh the report.
                    attentionCollector.applyServerData(response!!.report.eeg.toEegData())
                }
                // Any exception, including a null response, is caught below and leaves
                // reportLiveData unchanged.
                reportLiveData.setValue(response!!)
            } catch (e: Throwable) {
                Timber.e(e, "get course report error")
            }
        }
    }

    private fun uploadReport() {
        viewModelScope.launch {
            try {
                // The upload and the fetch run in one coroutine so the report includes the upload;
                // if the upload throws, the fetch is skipped.
                awaitPlaceholder()
                fetchReport()
            } catch (e: Throwable) {
                Timber.e(e)
            }
        }
    }

    val unitCourse: UnitCourse get() = repository.requiredCourse

    val eegData: EEGData get() = attentionCollector.buildEEGData()

    suspend fun getQuestions(): List<Question> = repository.loadQuestions()

    fun toggleLike() {
        // The flip is shown at once; the catch below flips it back if the request fails.
        unitCourse.liked = !unitCourse.liked
        likedLiveData.setValue(unitCourse.liked)
        viewModelScope.launch {
            try {
                if (unitCourse.liked) {
                    api.likeCourses(AppConfig.authorizationHeader, unitCourse.id.toString())
                } else {
                    api.unlikeCourses(AppConfig.authorizationHeader, unitCourse.id.toString())
                }
            } catch (e: Throwable) {
                Timber.e(e)
                unitCourse.liked = !unitCourse.liked
                likedLiveData.setValue(unitCourse.liked)
            }
        }
    }

    suspend fun getCourseTitle(): String {
        return repository.getVideoUrl()
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled once the ViewModel is cleared, so the final upload runs in
        // GlobalScope.
        GlobalScope.launch {
            awaitPlaceholder()
        }
    }

    override val tag: String
        get() = getString2(R.string.famous_school_course)
    override val completedState: String
        get() = "ELEVATE_ST_OC_COMPL"
    override val inProgressState: String
        get() = "ELEVATE_ST_OC_IN_PROG"

    /** The video's position (ms), which the player screen hands in; 0 without a player. */
    class IntervalConfig : TimeRange {
        /**
         * Start and end both return the current position.
         */
        var position: () -> Long = { 0L }
        override fun getStartTime(): Long = position()
        override fun getEndTime(): Long = position()
    }
}
