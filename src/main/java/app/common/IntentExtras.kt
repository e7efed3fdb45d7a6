/*
 * Keys for report ids and flags carried as intent extras.
 */
package app.common

object IntentExtras {
  const val reportIdKey ="reportId"
  const val isFromTrainKey = "isFromTrain"
  const val todayAttentionKey = "todayAttention"
  const val shareEegKey = "shareEEG"
  const val dayReportIdKey = "dayreportId"
}
