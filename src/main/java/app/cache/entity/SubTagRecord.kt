/*
 * Room entity for a sub-tag row. Its create_at value sets the order that SubTagDao.getAll returns.
 */
package app.cache.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sub_tag_record")
data class SubTagRecord(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "sub_tag") var subTag: String,
    @ColumnInfo(name = "create_at") var createAt: Long = 0L,
    @ColumnInfo(name = "modify_at") var modifyAt: Long = 0L,
    @ColumnInfo(name = "active") var active: Boolean = false
)
