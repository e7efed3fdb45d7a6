/*
 * Uses a Robolectric database opened for one user to check three things: a homework row comes back
 * with its EEG lists, inserting it again with the same id replaces it rather than adding a second
 * row, and the upload queue table empties once its row is deleted. After each test, the database
 * is cleared and the app state is reset.
 */
package app.cache.dao

import app.cache.entity.HomeworkTaskRecord
import app.cache.entity.LocalTrainRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.velvivan.focusnow.core.room.UserDatabase
import tech.velvivan.focusnow.domain.model.course.EEGData

@RunWith(RobolectricTestRunner::class)
class HomeworkTaskDaoTest {
    private val db = UserDatabase.getDatabase(RuntimeEnvironment.getApplication(), "user-1")

    @After
    fun closeDatabase() {
        db.clear()
        testsupport.resetApp()
    }

    @Test
    fun interruptedHomeworkSessionIsFoundAgainWithItsEegDataAndRestTime() = runBlocking {
        val eeg = EEGData(
            startTimestamp = 1000L, endTimestamp = 61000L, alphaData = arrayListOf(0.5),
            betaData = arrayListOf(0.25), attentionData = arrayListOf(42.0, 57.0),
            dataTimestamps = arrayListOf(1000L, 2000L)
        )
        val dao = db.homeworkTaskDao()
        // The restTime argument is 900_000 and the EEG attention list is 42.0 and 57.0. The first
        // row read back must carry both.
        dao.insertOrReplace(HomeworkTaskRecord(0, "task-1", 1000L, 1000L, "Maths", "Algebra", 2, false, 1500, 900_000L, eeg))

        // the app resumes from the first stored row (HomeworkViewModel, MainViewModel)
        val found = dao.getAll().first()
        assertEquals("task-1", found.localId)
        assertEquals(900_000L, found.restTime)
        assertEquals(listOf(42.0, 57.0), found.eegData.attentionData)

        // the 30 s autosave rewrites that same row by id
        found.restTime = 600_000L
        dao.insertOrReplace(found)
        // Mapping every row to its restTime gives exactly one value, the new 600_000. This shows
        // insertOrReplace overwrote the row that has the same id.
        assertEquals(listOf(600_000L), dao.getAll().map { it.restTime })

        // the offline upload queue reads every LocalTrainRecord and drops each one once sent
        withContext(Dispatchers.IO) {
            val records = db.recordDao()
            records.insert(LocalTrainRecord("task-1", 2, 1000L, null))
            assertEquals(listOf(LocalTrainRecord("task-1", 2, 1000L, null)), records.getAll())
            // Deletes the single row read back from getAll, then expects the table to be empty.
            records.deleteRecord(records.getAll().single())
            assertTrue(records.getAll().isEmpty())
        }
    }
}
