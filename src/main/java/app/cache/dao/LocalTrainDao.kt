/*
 * Room DAO for LocalTrainRecord whose calls are plain blocking functions, not suspend ones.
 */
package app.cache.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.cache.entity.LocalTrainRecord

@Dao
interface LocalTrainDao {
    @Insert
    fun insert(localTrainRecord: LocalTrainRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace(localTrainRecord: LocalTrainRecord)

    /**
     * The table name is the entity's class name. SQLite matches names case-insensitively, so this
     * lowercase spelling works.
     */
    @Query("DELETE FROM localtrainrecord WHERE localId = :id")
    fun delete(id: String)

    @Query("SELECT * FROM localtrainrecord")
    fun getAll(): List<LocalTrainRecord>

    /**
     * Room matches the row to delete by the localId primary key alone.
     */
    @Delete
    fun deleteRecord(localTrainRecord: LocalTrainRecord)
}
