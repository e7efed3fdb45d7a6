/*
 * Room DAO for sub_tag_record rows. Rows can be upserted, listed oldest first by create_at, looked
 * up or deleted by their sub_tag text, or cleared.
 */
package app.cache.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.cache.entity.SubTagRecord

@Dao
interface SubTagDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(subTagRecord: SubTagRecord)

    @Query("DELETE FROM sub_tag_record")
    suspend fun deleteAll()

    @Query("SELECT * FROM sub_tag_record ORDER BY create_at ASC")
    suspend fun getAll(): List<SubTagRecord>

    /**
     * Deletes every row carrying this sub_tag.
     */
    @Query("DELETE FROM sub_tag_record  WHERE sub_tag = :subTag")
    suspend fun deleteBySubTag(subTag: String)

    /**
     * Returns null when no row matches. If several match, only the first is returned.
     */
    @Query("SELECT * FROM sub_tag_record WHERE sub_tag = :subTag")
    suspend fun getBySubTag(subTag: String): SubTagRecord?
}
