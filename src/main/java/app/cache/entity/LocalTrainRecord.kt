/*
 * Room entity whose string localId, supplied by the caller, is its primary key, so LocalTrainDao's
 * deletes and replaces key on it.
 */
package app.cache.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class LocalTrainRecord(
    @PrimaryKey val localId: String,
    @ColumnInfo(name = "type") val type: Int,
    @ColumnInfo(name = "local_created") val localCreated: Long,
    @ColumnInfo(name = "should_reward") var shouldReward: Boolean?
){
}
