/*
 * Room entity for a main-tag row. Its create_at value sets the order that TagDao.getAll returns.
 */
package app.cache.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tag_record")
data class TagRecord(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "main_tag") var mainTag: String,
    @ColumnInfo(name = "create_at") var createAt: Long = 0L,
    @ColumnInfo(name = "modify_at") var modifyAt: Long = 0L,
    @ColumnInfo(name = "active") var active: Boolean = false
)
