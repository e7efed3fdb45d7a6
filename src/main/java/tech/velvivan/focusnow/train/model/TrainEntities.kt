/*
 * Data classes of the training feature: course content (resources, chapters, course details, train
 * items and plans), records of trained sessions and homework, history and ranking pages, themes,
 * the evaluation questionnaire and its scores, and self-evaluation of a report. Most are plain
 * value holders. The few var fields can be changed in place, such as an item's status and chosen
 * stage, a record's award, a theme's file, and the flags of calendar days and comment tabs.
 * TrainLevel alone is Serializable.
 */
package tech.velvivan.focusnow.train.model

import java.io.Serializable

/** One resource of a course chapter; type 2 is music, 3 voice and 5 background music. */
data class Resources(
    val type: Int,
    val url: String,
    val name: String?,
    val intro: String?
)

data class Chapter(val resources: List<Resources>)

data class CourseDetail(
    val id: Int,
    val subCategory: Int?,
    val name: String,
    val level: Int,
    val banner: String?,
    val sharePic: String?,
    val brief: String?,
    val intro: String?,
    val tags: List<String>?,
    val totalDuration: Int,
    val chapters: List<Chapter>,
    val totalStudyNum: Int,
    val scope: String?,
    val localIndex: String,
    val totalStage: Int,
    val currentStage: Int?
)

/**
 * Has the fields of CourseDetail, but one resources list stands in place of chapters, and it adds
 * plan id, status and type.
 */
data class TrainItem(
    val id: Int,
    val planId: Int?,
    val subCategory: Int?,
    var status: Int,
    val name: String,
    val level: Int,
    val banner: String?,
    val sharePic: String?,
    val brief: String?,
    val intro: String?,
    val tags: List<String>?,
    val totalDuration: Int,
    val resources: List<Resources>,
    val totalStudyNum: Int,
    val scope: String?,
    val localIndex: String,
    val totalStage: Int,
    val currentStage: Int?,
    val type: Int
) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it, and a copy starts
     * with null.
     */
    var selectedStage: Int? = null
}

data class WearCourse(
    val localIndex: String,
    val brief: String?,
    val chapters: List<Chapter>?
)

data class TrainCourse(
    val id: Int,
    val name: String,
    val banner: String?,
    val level: Int,
    val unlocked: Boolean,
    val dimension: Int
)

data class TrainCourseList(val list: List<TrainCourse>)

data class TrainPlan(
    val status: Int,
    val items: List<TrainItem>?,
    val lastAttention: Float?,
    val bestAttention: Float,
    val completeTrainingDays: Int,
    val resources: List<Resources>?,
    val appVersion: String? = null,
    val completeTrainingNumToday: Int = 0
)

data class TrainResult(
    val id: Int,
    val dayReportId: Int?,
    val entityType: Int,
    val level: Int,
    val award: Int,
    val avgAttention: Double,
    var status: Int
)

/**
 * Only ids, times, item id, duration, award, eeg and the warning count must be given; the rest
 * default, and isSynced starts at 0.
 */
data class TrainRecord(
    val id: String,
    val localCreated: Long,
    val localUpdated: Long,
    val itemId: Int?,
    val courseId: Int? = null,
    val duration: Int,
    var award: Int,
    val score: Int = 0,
    val eeg: EEG,
    val answerRate: Float? = null,
    val continuousAnswerNum: Int? = null,
    val lowerAttentionWarnNum: Int?,
    val userId: Int? = null,
    val planId: Int? = null,
    val finishRate: Float? = null,
    val isSynced: Int = 0
) {
    /** The local id is the record's id. */
    val localId: String get() = id
}

/**
 * Unlike TrainRecord, localId is a constructor field here, the warning count is not nullable, and
 * there is no synced flag.
 */
data class HomeworkRecord(
    val localId: String,
    val localCreated: Long,
    val localUpdated: Long,
    val subject: String,
    val content: String,
    val mode: Int,
    val originDuration: Int,
    var award: Int,
    val eeg: EEG,
    val lowerAttentionWarnNum: Int
)

data class HomeworkRecordList(val list: List<HomeworkRecord>)

data class HomeworkHistoryRecord(
    val subject: String,
    val content: String?,
    val originDuration: Int,
    val createdAt: Long,
    val attention: Float,
    val reportId: Int
)

data class HomeworkHistoryExtra(
    val completedNum: Int,
    val totalDuration: Int,
    val avgAttention: Double
)

data class HomeworkHistoryList(val list: List<HomeworkHistoryRecord>, val extra: HomeworkHistoryExtra)

data class ClockInInfo(
    val createdAt: Long,
    val award: Int,
    val duration: Int
)

data class SummaryInfo(
    val completedToday: Boolean,
    val consequentDays: Int
)

data class MyRankingInfo(
    val userId: String,
    val provinceName: String?,
    val cityName: String?,
    val rank: Int,
    val totalDuration: Int,
    val totalLike: Int,
    val liked: Boolean
)

data class RankingPersonal(
    val avatar: String?,
    val username: String?,
    val totalDuration: Int,
    val userId: String,
    val totalLike: Int,
    val liked: Boolean
)

/**
 * list is a MutableList that can be changed in place, while mine keeps the user's own entry apart
 * with its rank and region.
 */
data class Ranking(
    val list: MutableList<RankingPersonal>,
    val mine: MyRankingInfo
)

data class ThemeInfo(
    val id: Int,
    val price: Int,
    val name: String,
    var file: String,
    val code: String,
    val intro: String,
    val unlocked: Boolean
)

data class ThemeData(val list: List<ThemeInfo>)

data class CalenderData(val pos: Int, var isFinish: Boolean)

data class PlanRecord(
    val planId: Int,
    /** The plan's summary report, once the plan is finished. */
    val reportId: Int?,
    val type: Int
)

data class SummaryPlanRecord(
    val planRecords: List<PlanRecord>?,
    val totalStudyDays: Int,
    val completedHomework: Int,
    val completedCourse: Int,
    /** Seconds trained in all. */
    val totalStudyDuration: Long = 0,
    /** Share of users this one has trained longer than, in percent. */
    val studyDurationPercent: Double = 0.0
)

data class DailyRecord(
    val type: Int,
    val reportId: Int,
    val completedTime: Long,
    val award: Int,
    val focus: Double,
    val homework: Double,
    val meditation: Double,
    val neuralfeedback: Double,
    val status: Int,
    val heaven: Int,
    /** Old-style records (plan type 1) carry a title and three scores out of 100. */
    val title: String? = null,
    val stability: Int = 0,
    val avgAttention: Int = 0,
    val immersionSpeed: Int = 0
)

/** One page of past runs of a train type. */
data class CourseListRecord(val list: List<DailyRecord>?)

data class TrainingDaysWeekly(
    val cycleDays: Int?,
    val onlyTonight: Boolean,
    val d: Int
)

/**
 * Has no fields or members; it only names a type.
 */
class GeneratedTrainPlan

/**
 * Both fields default, so PlanInstance() has status 0 and no resources.
 */
data class PlanInstance(val status: Int = 0, val resources: List<Resources> = emptyList())

data class Evaluation(
    val sustainability: Int,
    val convertibility: Int,
    val selectivity: Int,
    val distributability: Int,
    val viewability: Int
)

/** source: the scores measured now; target: the scores the plan aims at; review: the text shown with them. */
data class EvaluationData(
    val source: Evaluation,
    val target: Evaluation,
    val title: String,
    val review: String
)

data class ConfirmEvaluation(
    val firstEvaluation: Boolean?,
    val totalPlanNum: Int
)

data class Option(val label: String, val content: String)

data class Question(
    val id: Int,
    val title: String,
    val options: List<Option>
)

data class AnswerRecord(val questionId: Int, val answer: String)

/**
 * Six rates, each a Double; SummeryReportData carries one of these.
 */
data class ComprehensiveAbility(
    val antiInterferenceRate: Double,
    val accuracyRate: Double,
    val deepRelaxRate: Double,
    val highStabilityRate: Double,
    val concentratedRate: Double,
    val immersionFastRate: Double
)

data class SelfCommentTab(val name: String, var selected: Boolean)

/**
 * Its tags and attachment match those of SelfEvaResult, whose text field is content instead of
 * feedback and whose fields are all nullable.
 */
data class SelfEvaluateBody(
    val reportId: Int,
    val tags: List<String>,
    val feedback: String,
    val attachment: List<String>?
)

data class SelfEvaResult(
    val tags: List<String>?,
    val content: String?,
    val attachment: List<String>?
)

/**
 * The four getters below have no backing fields. title reads totalTitle, duration reads
 * totalDuration, level reads stage, and index reads selectedStage. They add nothing to equals,
 * toString or the serialized form.
 */
data class TrainLevel(
    val stage: String,
    val totalDuration: Int,
    val totalTitle: String,
    val selectedStage: String,
    val scope: String?,
    val intro: String?,
    val totalStage: Int?
) : Serializable {
    val title: String get() = totalTitle
    val duration: Int get() = totalDuration
    val level: String get() = stage
    val index: String get() = selectedStage
}
