/*
 * Converts two server shapes of a daily report, old and new, into the single domain DailyReport so
 * later code handles one type. Each response mapper copies the top-level fields one to one and
 * maps every nested item with the matching item mapper. New items rename fields on the way:
 * content becomes result, focusPercent becomes highAttentionPercent as a Float, and
 * keyIndicators.tips becomes tips.
 */
package data.mapper

import tech.velvivan.focusnow.domain.model.DailyReport
import tech.velvivan.focusnow.train.model.NewDailyReport
import tech.velvivan.focusnow.train.model.NewDailyReportResponse
import tech.velvivan.focusnow.train.model.OldDailyReport
import tech.velvivan.focusnow.train.model.OldDailyReportResponse

/**
 * A null reports list becomes an empty list, so the domain report never carries null items; a
 * response with reports null yields reports of size 0.
 */
fun OldDailyReportResponse.toLegacyDailyReport(): DailyReport = DailyReport(
    heaven = heaven,
    totalDuration = totalDuration,
    proverb = proverb,
    createdAt = createdAt,
    completedItems = completedItems,
    totalAward = totalAward,
    division = division,
    achievement = achievement,
    tips = tips,
    reports = reports?.map { it.toLegacyReportItem() } ?: emptyList(),
    selfEvaluationId = selfEvaluationId,
)

/**
 * Passes every old item field through unchanged, including rank, reviews, history and answer data.
 */
fun OldDailyReport.toLegacyReportItem(): DailyReport.DailyReportItem = DailyReport.DailyReportItem(
    entityName = entityName,
    entityType = entityType,
    award = award,
    maxAttention = maxAttention,
    minAttention = minAttention,
    avgAttentionRank = avgAttentionRank,
    avgAttention = avgAttention,
    highAttentionPercent = highAttentionPercent,
    result = result,
    reviews = reviews,
    eeg = eeg,
    tips = tips,
    createdAt = createdAt,
    history = history,
    reviewLabels = reviewLabels,
    duration = duration,
    completedDuration = completedDuration,
    answerRate = answerRate,
    selfEvaluationId = selfEvaluationId,
)

/**
 * Same top-level copy as toLegacyDailyReport; only the nested item mapper differs, and null
 * reports again become an empty list.
 */
fun NewDailyReportResponse.toDailyReport(): DailyReport = DailyReport(
    heaven = heaven,
    totalDuration = totalDuration,
    proverb = proverb,
    createdAt = createdAt,
    completedItems = completedItems,
    totalAward = totalAward,
    division = division,
    achievement = achievement,
    tips = tips,
    reports = reports?.map { it.toReportItem() } ?: emptyList(),
    selfEvaluationId = selfEvaluationId,
)

// New reports carry no rank, reviews, history or answer data; those fields stay empty.
fun NewDailyReport.toReportItem(): DailyReport.DailyReportItem = DailyReport.DailyReportItem(
    entityName = entityName,
    entityType = entityType,
    award = award,
    maxAttention = maxAttention,
    minAttention = minAttention,
    avgAttentionRank = 0.0,
    avgAttention = avgAttention,
    highAttentionPercent = focusPercent.toFloat(),
    result = content,
    reviews = null,
    eeg = eeg,
    tips = keyIndicators.tips,
    createdAt = createdAt,
    history = null,
    reviewLabels = null,
    duration = duration,
    completedDuration = null,
    answerRate = null,
    selfEvaluationId = selfEvaluationId,
)
