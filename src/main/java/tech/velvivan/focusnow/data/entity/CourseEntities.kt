/*
 * Data classes for the course, question, report, lecture and banner payloads, holding values with
 * no behaviour of their own. The classes marked Serializable can go through Java serialization,
 * which needs every field's type to be serializable as well. For that reason UnitCourse's
 * CourseVideo and CourseStatus, and CourseStatus's QuestionAnswer, are Serializable too. Nullable
 * fields are the ones that may be absent.
 */
package tech.velvivan.focusnow.data.entity

import tech.velvivan.focusnow.train.model.EEG
import java.io.Serializable

/** A course video; videoPath is joined to the video base url. */
data class CourseVideo(
    val videoPath: String,
    val coverUrl: String?,
    val name: String,
    val duration: Int
) : Serializable

/**
 * isCorrect is a nullable Int here but a non-null Int in AnswerRecord and a Boolean in Answer, so
 * callers convert between them.
 */
data class QuestionAnswer(
    val questionId: Int,
    val isCorrect: Int?,
    val userAnswer: String?
) : Serializable

/** A user's state on one course: attention, answers, play progress and like. */
data class CourseStatus(
    val attention: Float,
    val questionAnswers: MutableList<QuestionAnswer>,
    var progressTime: Int,
    var progressPercent: Float,
    var liked: Boolean
) : Serializable

data class UnitCourse(
    val id: Int,
    val gradeId: Int,
    val gradeName: String?,
    val unitId: Int,
    val unitName: String?,
    val courseName: String,
    val subjectId: Int,
    val subjectName: String?,
    val textbookCategoryId: Int,
    val textbookCategoryName: String?,
    val textbookId: Int,
    val textbookName: String?,
    val video: CourseVideo,
    val coursePlanId: Int,
    val questionNumber: Int,
    val status: CourseStatus
) : Serializable

/**
 * Not Serializable, although both of its fields are.
 */
data class PromoteRecord(
    val course: UnitCourse,
    val status: CourseStatus
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode, toString and copy; a copy
     * starts unchecked.
     */
    var isChecked: Boolean = false
}

data class Answer(val body: String, val correct: Boolean)

data class Question(
    val id: Int,
    val body: String,
    val answer: List<Answer>,
    val explanation: String
)

data class QuestionList(val questions: List<Question>)

data class AnswerRecord(
    val questionId: Int,
    val userAnswer: String,
    val isCorrect: Int
)

data class CourseIds(val courseIds: List<Int>)

data class CourseProgress(val courseId: Int, val progress: Int)

/**
 * A plain class with no members, so instances are equal only to themselves.
 */
class CourseProgressInfo

data class CourseRecord(
    val eeg: EEG,
    val courseId: Int,
    val sFrmTime: Long,
    val eFrmTime: Long
)

data class CourseReport(
    val numberCompleted: Int,
    val correctRate: Float,
    val rank: Float,
    val report: Report
) {
    /**
     * Shares its name with other nested classes; refer to it as CourseReport.Report.
     */
    data class Report(val eeg: EEG)
}

data class Course(
    val id: Int,
    val gradeId: Int,
    val gradeName: String?,
    val subjectId: Int,
    val subjectName: String?,
    val textbookCategoryId: Int,
    val textbookCategoryName: String?,
    val textbookName: String?,
    val courseNumber: Int,
    val userAdded: Boolean
)

data class Category(
    val textbookCategoryId: Int,
    val textbookCategoryName: String
)

data class CategoryCourses(val details: Details) {
    /**
     * One nullable list per level and subject; a null list and an empty one are different values.
     */
    data class Details(
        val juniorMath: List<Course>?,
        val juniorChemistry: List<Course>?,
        val juniorPhysics: List<Course>?,
        val seniorMath: List<Course>?,
        val seniorChemistry: List<Course>?,
        val seniorPhysics: List<Course>?
    )
}

data class MineCourses(
    val math: List<Course>?,
    val chemistry: List<Course>?,
    val physics: List<Course>?
)

enum class Subject { MATH, CHEMISTRY, PHYSICS }

data class CourseUnitDetails(val content: List<Unit>?) {
    /**
     * Inside CourseUnitDetails the name Unit means this nested class, not kotlin.Unit, so code in
     * this scope must write kotlin.Unit for the latter.
     */
    data class Unit(
        val unitId: Int,
        val unitName: String?,
        val courseList: List<UnitCourse>?
    )
}

data class CoursePlanIds(val coursePlanIds: List<Int>)

data class SuccessResponse(val message: String)

data class CourseInfo(
    val id: Int,
    val title: String,
    val banner: String,
    val video: String?,
    val videoDuration: Int,
    val sharePic: String?,
    val speakerName: String?,
    val speakerTitle: String?,
    val speakerAvatar: String?,
    val speakerIntro: String?,
    val tages: List<String>?,
    val intro: String?
)

data class CourseList(val list: List<CourseInfo>)

/**
 * Serializable, unlike CourseInfo; likeNum is kept as a String, not a number.
 */
data class Lecture(
    val id: Int,
    val title: String,
    val banner: String,
    val video: String,
    val videoTime: Int,
    val videoDuration: Int,
    val sharePic: String?,
    val speakerName: String?,
    val speakerTitle: String?,
    val speakerAvatar: String,
    val speakerAvatarIntro: String,
    val speakerAvatarLike: String,
    val speakerIntro: String?,
    val tages: List<String>?,
    val intro: String?,
    val isLiked: Boolean,
    val likeNum: String
) : Serializable

data class GrindLectures(
    val active: List<Lecture>,
    val past: List<Lecture>
)

/** A news banner; url is the id of the family lecture it opens. */
data class PromoteBanner(val banner: String, val url: Int)
