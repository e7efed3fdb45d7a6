/*
 * Room DAO for tag_record, shaped like the sub-tag DAO but keyed by main_tag text. Rows can be
 * upserted, listed oldest first by create_at, looked up, deleted or cleared.
 */
package app.cache.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.cache.entity.TagRecord

@Dao
interface TagDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(tagRecord: TagRecord)

    @Query("DELETE FROM tag_record")
    suspend fun deleteAll()

    @Query("SELECT * FROM tag_record ORDER BY create_at ASC")
    suspend fun getAll(): List<TagRecord>

    @Query("DELETE FROM tag_record  WHERE main_tag = :mainTag")
    suspend fun deleteByMainTag(mainTag: String)

    /**
     * Returns null when no row matches, otherwise the first row found.
     */
    @Query("SELECT * FROM tag_record WHERE main_tag = :mainTag")
    suspend fun getByMainTag(mainTag: String): TagRecord?
}
