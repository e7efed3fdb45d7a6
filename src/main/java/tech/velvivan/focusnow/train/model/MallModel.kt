/*
 * Builds new EEG, HomeworkRecord and TrainRecord values, each with a random UUID id and one clock
 * reading used for both its created and updated times. The two record builders call newEEG, so the
 * nested EEG gets its own id and its own clock reading.
 */
package tech.velvivan.focusnow.train.model

import tech.velvivan.focusnow.domain.model.course.EEGData
import java.util.UUID

fun newEEG(eegData: EEGData): EEG {
    // A single reading is reused so that created and updated are equal on a new value.
    val now = System.currentTimeMillis()
    return EEG(
        newId(),
        now,
        now,
        eegData.alphaData,
        eegData.betaData,
        eegData.attentionData,
        eegData.dataTimestamps,
        eegData.startTimestamp,
        eegData.endTimestamp
    )
}

fun newHomeworkRecord(
    duration: Int,
    award: Int,
    subject: String,
    content: String,
    mode: Int,
    eegData: EEGData,
    lowerAttentionWarnNum: Int
): HomeworkRecord {
    val now = System.currentTimeMillis()
    return HomeworkRecord(
        newId(),
        now,
        now,
        subject,
        content,
        mode,
        duration,
        award,
        newEEG(eegData),
        lowerAttentionWarnNum
    )
}

fun newId(): String {
    return UUID.randomUUID().toString()
}

fun newTrainRecord(
    id: Int,
    duration: Int,
    award: Int,
    score: Int,
    eegData: EEGData,
    fromCourse: Boolean,
    answerRate: Float?,
    continuousAnswerNum: Int?,
    lowerAttentionWarnNum: Int?
): TrainRecord {
    val now = System.currentTimeMillis()
    // fromCourse decides which of the two slots gets id, and the other slot is null; for example,
    // id 7 with fromCourse true gives null, 7.
    return TrainRecord(
        newId(),
        now,
        now,
        if (fromCourse) null else id,
        if (fromCourse) id else null,
        duration,
        award,
        score,
        newEEG(eegData),
        answerRate,
        continuousAnswerNum,
        lowerAttentionWarnNum
    )
}
