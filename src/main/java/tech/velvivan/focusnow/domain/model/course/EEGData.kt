package tech.velvivan.focusnow.domain.model.course

import java.io.Serializable

/** Attention, alpha and beta series of one session, one sample per timestamp. */
data class EEGData(
    val startTimestamp: Long,
    val endTimestamp: Long,
    val alphaData: List<Double>?,
    val betaData: List<Double>?,
    val attentionData: List<Double>,
    val dataTimestamps: List<Long>
) : Serializable

data class EEGDataWithCourseId(
    val courseId: Int,
    val attentionData: List<Double>
)

/** Token for the course video urls. */
data class Token(val token: String)
