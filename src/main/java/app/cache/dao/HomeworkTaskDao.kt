/*
 * Room DAO for the homework_task_record table, using suspend functions. It offers two insert
 * modes, a read of every row and deletes either of all rows or of those matching a local_id.
 */
package app.cache.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.cache.entity.HomeworkTaskRecord

@Dao
interface HomeworkTaskDao {
    @Insert
    suspend fun insert(homeworkTaskRecord: HomeworkTaskRecord)

    /**
     * Conflicts are judged on the primary key id, not on local_id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(homeworkTaskRecord: HomeworkTaskRecord)

    @Query("DELETE FROM homework_task_record")
    suspend fun deleteAll()

    @Query("SELECT * FROM homework_task_record")
    suspend fun getAll(): List<HomeworkTaskRecord>

    /**
     * Removes every row with this local_id, however many share it.
     */
    @Query("DELETE FROM homework_task_record WHERE local_id = :id")
    suspend fun deleteByLocalId(id: String)
}
