package tech.velvivan.focusnow.domain.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import tech.velvivan.focusnow.train.model.EEG

/**
 * One day's training report, built from either report response by the mappers in data.mapper.
 * The report screens read some fields under shorter names, given below as aliases.
 */
data class DailyReport(
    val heaven: Int,
    val totalDuration: Int,
    val proverb: String?,
    val createdAt: Long?,
    val completedItems: Int,
    val totalAward: Int,
    val division: String?,
    val achievement: Achievement?,
    val tips: String?,
    val reports: List<DailyReportItem>,
    val selfEvaluationId: Int?
) {
    val items: List<DailyReportItem> get() = reports
    val dayNumber: Int get() = heaven
    val duration: Int get() = totalDuration
    val awards: Int get() = totalAward
    val comment: String? get() = proverb
    val continueInfo: Achievement? get() = achievement
    val timestamp: Long? get() = createdAt
    val evaluationId: Int? = selfEvaluationId

    data class Achievement(
        val consequentDays: Int,
        val beyondYesterday: Boolean,
        val newRecord: Boolean
    )

    @Parcelize
    data class DailyReportItem(
        val entityName: String?,
        val entityType: Int,
        val award: Int,
        val maxAttention: Double,
        val minAttention: Double,
        val avgAttentionRank: Double,
        val avgAttention: Double,
        val highAttentionPercent: Float,
        val result: String?,
        val reviews: List<String>?,
        val eeg: EEG,
        val tips: String?,
        val createdAt: Long?,
        val history: List<Double>?,
        val reviewLabels: List<String>?,
        val duration: Int,
        val completedDuration: Int?,
        val answerRate: Float?,
        val selfEvaluationId: Int?,
        val bestHistory: TrainHistory? = null
    ) : Parcelable {
        val type: Int get() = entityType
        val name: String? get() = entityName
        val eegData: EEG get() = eeg
        val averageScore: Double get() = avgAttention
        val bestScore: Double get() = maxAttention
        val peakScore: Double get() = maxAttention

        // The forms the self-evaluation card reads this item under.
        fun reportType(): Int = entityType
        fun curBest(): Double = maxAttention
        fun curBestSummer(): Double = maxAttention
        fun curAverage(): Double = avgAttention
        fun curRatio(): Float = highAttentionPercent
        fun curDuration(): Int? = completedDuration
        fun curRatePercent(): Float? = answerRate
        fun description(): String = result.orEmpty()
        fun trainHistory(): TrainHistory? = bestHistory
    }

    /** The user's best earlier results of the same training, shown next to today's. */
    @Parcelize
    data class TrainHistory(
        val bestAttention: Double,
        val attention: Double,
        val bestAttentionPercent: Float,
        val bestCompletedDuration: Long,
        val bestAnswerRate: Float?
    ) : Parcelable
}
