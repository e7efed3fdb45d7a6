/*
 * Holds the state of one selected course and fetches its data through two APIs resolved from Koin
 * on first use, each call sending AppConfig's authorization header. selectCourse must come before
 * loadQuestions, uploadEegData, reportProgress and getVideoUrl, because they read requiredCourse.
 * The question list is cached until another course is selected, and the video token is cached for
 * ten minutes.
 */
package app.course

import app.common2.AppConfig
import app.network.api.CategoryApi
import app.network.api.CourseApi2
import org.koin.java.KoinJavaComponent.get
import tech.velvivan.focusnow.data.entity.AnswerRecord
import tech.velvivan.focusnow.data.entity.CourseIds
import tech.velvivan.focusnow.data.entity.CourseProgress
import tech.velvivan.focusnow.data.entity.CourseProgressInfo
import tech.velvivan.focusnow.data.entity.CourseRecord
import tech.velvivan.focusnow.data.entity.Question
import tech.velvivan.focusnow.data.entity.UnitCourse
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.train.model.newEEG

class CourseRepository {

    private var questions: List<Question>? = null
    private var currentIndex: Int = 0
    private var course: UnitCourse? = null
    /**
     * Throws NullPointerException until selectCourse has been given a non-null course.
     */
    val requiredCourse: UnitCourse
        get() = course!!
    val requiredQuestions: List<Question>
        get() = questions!!
    // 获取token
    private var token: String = ""
    /**
     * Epoch milliseconds after which fetchToken requests a new token; starting at zero forces a
     * fetch on first use.
     */
    private var tokenExpireTime: Long = 0

    private val tokenApi: CategoryApi by lazy {
        get(CategoryApi::class.java)
    }

    private val courseApi: CourseApi2 by lazy {
        get(CourseApi2::class.java)
    }

    fun getCurrentIndex(): Int {
        return currentIndex
    }

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    fun getCourse(): UnitCourse? {
        return course
    }

    fun selectCourse(course: UnitCourse?) {
        this.course = course
        // Cleared so that loadQuestions fetches the new course's questions instead of returning
        // the previous course's cached list.
        this.questions = null
        currentIndex = 0
    }

    private suspend fun fetchToken(): String {
        // A fetch at time t sets the expiry to t + 600000, so calls in the next ten minutes reuse
        // the stored token; a null response throws.
        return if (System.currentTimeMillis() > tokenExpireTime) {
            tokenApi.fetchToken(AppConfig.getAuthorizationHeader())!!.also {
                token = it.token
                tokenExpireTime = System.currentTimeMillis() + 10 * 60 * 1000
            }.token
        } else {
            token
        }
    }

    suspend fun loadQuestions(): List<Question> {
        // Returns the cache when set; otherwise it requests questions for the selected course id,
        // throws on a null response and keeps only the first entry's questions, so the response
        // must hold at least one entry.
        return questions ?: courseApi.fetchQuestions(
            AppConfig.getAuthorizationHeader(),
            CourseIds(listOf(requiredCourse.id))
        )!!.also {
            questions = it[0].questions
        }[0].questions
    }

    suspend fun submitAnswers(answers: List<AnswerRecord>) {
        courseApi.submitAnswers(AppConfig.getAuthorizationHeader(), answers)
    }

    suspend fun uploadEegData(data: EEGData) {
        courseApi.updateCourseReport(
            AppConfig.getAuthorizationHeader(),
            CourseRecord(
                eeg = newEEG(data),
                courseId = requiredCourse.id,
                sFrmTime = System.currentTimeMillis(),
                eFrmTime = System.currentTimeMillis(),
            )
        )
    }

    suspend fun reportProgress(progress: Int): CourseProgressInfo {
        return courseApi.updateCourseProgress(
            AppConfig.getAuthorizationHeader(),
            CourseProgress(requiredCourse.id, progress)
        )!!
    }

    suspend fun getVideoUrl(): String {
        val sb = StringBuilder()
        sb.append(CourseConfig.BASE_URL)
        sb.append("/bhsf/videos/")
        sb.append(requiredCourse.video.videoPath)
        sb.append("400.m3u8?MtsHlsUriToken=")
        sb.append(fetchToken())
        return sb.toString()
    }
}
