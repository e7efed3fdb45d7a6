/*
 * Room entity for one homework task row, read and written by HomeworkTaskDao. Its localId serves
 * as the lookup key for deletes, while the integer id is generated by the database.
 */
package app.cache.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import tech.velvivan.focusnow.domain.model.course.EEGData

/**
 * Because this is not a data class, equality is by reference. The id stays 0 until Room assigns
 * one on insert.
 */
@Entity(tableName = "homework_task_record")
class HomeworkTaskRecord(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "local_id") val localId: String,
    @ColumnInfo(name = "local_created") val localCreated: Long,
    @ColumnInfo(name = "local_updated") var localUpdated: Long,
    @ColumnInfo(name = "subject") val subject: String,
    @ColumnInfo(name = "subtag") val subtag: String,
    @ColumnInfo(name = "model") val model: Int,
    @ColumnInfo(name = "is_train_task") var isTrainTask: Boolean = false,
    @ColumnInfo(name = "origin_duration") var originDuration: Int,
    @ColumnInfo(name = "rest_time") var restTime: Long = 0L,
    @ColumnInfo(name = "eeg_data") var eegData: EEGData
) {

    /**
     * Builds a readable dump of the fields for logging. The eegData part comes from EEGData's own
     * toString.
     */
    override fun toString(): String {
        return "HomeworkTaskRecord(id=$id, localId='$localId', localCreated=$localCreated, " +
                "localUpdated=$localUpdated, subject='$subject', subtag='$subtag', model=$model, " +
                "originDuration=$originDuration, restTime=$restTime, eegData=$eegData)"
    }
}
