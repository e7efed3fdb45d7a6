/*
 * Kotlin extensions on UnitCourse that read or write fields of its status, so callers use the
 * course directly.
 */
package app.course

import tech.velvivan.focusnow.data.entity.UnitCourse

/**
 * Counts answers whose isCorrect is set; for isCorrect values 1, 0 and null this gives 2, while
 * countCorrectQuestions gives 1.
 */
fun UnitCourse.countAnsweredQuestions(): Int {
    return status.questionAnswers.filter { it.isCorrect != null }.size
}

fun UnitCourse.countCorrectQuestions(): Int {
    return status.questionAnswers.filter { it.isCorrect == 1 }.size
}

var UnitCourse.progressTime: Int
    get() = status.progressTime
    set(value) {
        status.progressTime = value
    }

var UnitCourse.progressPercent: Float
    get() = status.progressPercent
    set(value) {
        status.progressPercent = value
    }

var UnitCourse.liked: Boolean
    get() = status.liked
    set(value) {
        status.liked = value
    }
