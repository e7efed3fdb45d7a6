/*
 * Wraps the user database's tag and sub-tag DAOs in suspend helpers that do not throw database
 * failures back to callers. Reads return an empty list or null when a lookup fails, so callers
 * cannot tell a failure from an empty table or a missing tag. The existence checks are built on
 * the single-record lookups. Deletes and inserts drop every error except CancellationException,
 * which they rethrow so coroutine cancellation still reaches the caller.
 */
package app.track.tag

import app.cache.entity.SubTagRecord
import app.cache.entity.TagRecord
import kotlin.coroutines.cancellation.CancellationException

object TrackTagHelper {

    /**
     * Any Throwable from opening the database or running the query is caught and gives an empty
     * list.
     */
    suspend fun getAllMainTag(): List<TagRecord> {
        return try {
            val tagDao = UserDbProvider.getDatabase().tagRecordDao()
            val list = tagDao.getAll()
            list
        }
        catch (t: Throwable) {
            emptyList()
        }
    }

    suspend fun getAllSubTag(): List<SubTagRecord> {
        return try {
            val subTagDao = UserDbProvider.getDatabase().subTagRecordDao()
            val list = subTagDao.getAll()
            list
        }
        catch (t: Throwable) {
            emptyList()
        }
    }

    /**
     * Null means either that no record matches or that the lookup failed.
     */
    suspend fun getSpecificMainTag(mainTag: String): TagRecord? {
        return try {
            val tagDao = UserDbProvider.getDatabase().tagRecordDao()
            tagDao.getByMainTag(mainTag)
        }
        catch (t: Throwable) {
            null
        }
    }

    suspend fun getSpecificSubTag(subTag: String): SubTagRecord? {
        return try {
            val subTagDao = UserDbProvider.getDatabase().subTagRecordDao()
            subTagDao.getBySubTag(subTag)
        }
        catch (t: Throwable) {
            null
        }
    }

    suspend fun isExistMainTag(mainTag: String): Boolean {
        return try {
            // getSpecificMainTag already absorbs errors, so a database failure reports false here,
            // the same as an absent tag.
            val exist = getSpecificMainTag(mainTag) != null
            exist
        }
        catch (t: Throwable) {
            false
        }
    }

    suspend fun isExistSubTag(subTag: String): Boolean {
        return try {
            val exist = getSpecificSubTag(subTag) != null
            exist
        }
        catch (t: Throwable) {
            false
        }
    }

    suspend fun deletedMainTag(mainTag: String) {
        try {
            val tagDao = UserDbProvider.getDatabase().tagRecordDao()
            tagDao.deleteByMainTag(mainTag)
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (t: Throwable) {
        }
    }

    suspend fun deletedSubTag(subTag: String) {
        try {
            val subTagDao = UserDbProvider.getDatabase().subTagRecordDao()
            subTagDao.deleteBySubTag(subTag)
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (t: Throwable) {
        }
    }

    suspend fun addMainTagRecord(mainTag: String, active: Boolean) {
        try {
            // Each timestamp comes from its own clock read, so the two may differ by a
            // millisecond.
            val record = TagRecord(
                mainTag = mainTag,
                createAt = System.currentTimeMillis(),
                modifyAt = System.currentTimeMillis(),
                active = active
            )
            val tagDao = UserDbProvider.getDatabase().tagRecordDao()
            // If this write fails, the error is dropped and the caller gets no signal.
            tagDao.insertOrReplace(record)
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (t: Throwable) {
        }
    }

    suspend fun addSubTagRecord(subTag: String, active: Boolean) {
        try {
            val record = SubTagRecord(
                subTag = subTag,
                createAt = System.currentTimeMillis(),
                modifyAt = System.currentTimeMillis(),
                active = active
            )
            val subTagDao = UserDbProvider.getDatabase().subTagRecordDao()
            // This follows the same path as addMainTagRecord, but through the sub-tag DAO.
            subTagDao.insertOrReplace(record)
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (t: Throwable) {
        }
    }

}
