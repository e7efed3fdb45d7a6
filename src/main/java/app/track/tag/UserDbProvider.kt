/*
 * Returns the Room UserDatabase for the current session user, so each user id gets its own
 * database name.
 */
package app.track.tag

import app.context.AppUtils2
import app.di.UserSession
import tech.velvivan.focusnow.core.room.UserDatabase

object UserDbProvider {
    const val DEFAULT_DB_NAME = "default"

    fun getDatabase(): UserDatabase {
        val userId = UserSession.getUserId()
        // With an empty user id, every caller shares the "default" database.
        val databaseName = if (userId.isEmpty()) DEFAULT_DB_NAME else userId
        return UserDatabase.getDatabase(AppUtils2.getApplication(), databaseName)
    }

    /**
     * Goes through getDatabase, so it clears whichever database the current user id selects.
     */
    fun close() {
        val instance = getDatabase()
        instance.clear()
    }
}
