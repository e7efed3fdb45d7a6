/*
 * Data classes for training reports: daily reports in an old and a new format, single-item
 * reports, and a plan's summary. Both daily response types carry the same day fields and differ
 * only in their per-item entries. An old entry adds attention rank, high-attention share, result,
 * reviews, history and answer rate. A new entry has a focus percentage, content and a
 * KeyIndicators holder in their place.
 */
package tech.velvivan.focusnow.train.model

import tech.velvivan.focusnow.domain.model.DailyReport

/**
 * The entries of both formats share name, type, award, the maximum, minimum and mean attention,
 * eeg, time, duration and self-evaluation id.
 */
data class OldDailyReport(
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
    val selfEvaluationId: Int?
)

data class OldDailyReportResponse(
    val heaven: Int,
    val totalDuration: Int,
    val proverb: String?,
    val createdAt: Long?,
    val completedItems: Int,
    val totalAward: Int,
    val division: String?,
    val achievement: DailyReport.Achievement?,
    val tips: String?,
    val reports: List<OldDailyReport>?,
    val selfEvaluationId: Int?
)

/**
 * Only the tips are kept from an item's key indicators.
 */
data class KeyIndicators(val tips: String?)

data class NewDailyReport(
    val entityName: String?,
    val entityType: Int,
    val award: Int,
    val maxAttention: Double,
    val minAttention: Double,
    val avgAttention: Double,
    val focusPercent: Double,
    val content: String?,
    val eeg: EEG,
    val keyIndicators: KeyIndicators,
    val createdAt: Long?,
    val duration: Int,
    val selfEvaluationId: Int?
)

data class NewDailyReportResponse(
    val heaven: Int,
    val totalDuration: Int,
    val proverb: String?,
    val createdAt: Long?,
    val completedItems: Int,
    val totalAward: Int,
    val division: String?,
    val achievement: DailyReport.Achievement?,
    val tips: String?,
    val reports: List<NewDailyReport>?,
    val selfEvaluationId: Int?
)

/**
 * Unlike an old daily entry, result here is not nullable, and min attention and the high-attention
 * share are absent.
 */
data class OldSingleReportResponse(
    val entityName: String?,
    val duration: Int,
    val result: String,
    val eeg: EEG,
    val reviewLabels: List<String>?,
    val reviews: List<String>?,
    val maxAttention: Double,
    val avgAttention: Double,
    val avgAttentionRank: Double,
    val tips: String?
)

/** One item's report in the new format has the fields of an item of a new daily report. */
typealias NewSingleReportResponse = NewDailyReport

/** The summary report of a finished plan: its days, time and mean attention, and the abilities it trained. */
data class SummeryReportData(
    val totalDays: Int,
    val totalDuration: Int,
    val avgAttention: Double,
    val comprehensiveAbility: ComprehensiveAbility
)
