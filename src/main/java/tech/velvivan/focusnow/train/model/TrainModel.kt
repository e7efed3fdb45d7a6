/*
 * Declares the training item type codes, reads the level names once from app resources, and
 * converts a course detail into a train item whose resources are all its chapters' resources
 * flattened into one list.
 */
package tech.velvivan.focusnow.train.model

import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

const val TYPE_MEDITATION = 1

const val TYPE_NEURAL = 2

const val TYPE_ATTENTION = 3

const val TYPE_HOMEWORK = 4

const val TYPE_DAY = 5

const val TYPE_RESOURCE_GUIDE = 6

val levels = FocusApp.instance.resources.getStringArray(R.array.level_list).toList()

val TrainItem.levelStr: String
    get() = levels[this.level - 1]

fun CourseDetail.toTrainItem(): TrainItem {
    return TrainItem(
        this.id, null, this.subCategory, -1, this.name, this.level, this.banner,
        this.sharePic, this.brief, this.intro, this.tags, this.totalDuration,
        this.chapters.map { it.resources }.flatten(), this.totalStudyNum, this.scope, this.localIndex, this.totalStage, this.currentStage,
        1
    )
}
