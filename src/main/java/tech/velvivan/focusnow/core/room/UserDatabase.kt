/*
 * Room database of training, homework-task and tag records, shared as one process-wide instance.
 * getDatabase builds that instance lazily, locking on the companion and registering migrations so
 * that files at schema 1, 2 or 3 open at version 4. clear takes the same lock to drop the instance
 * and close it, so the next getDatabase call reopens the file. DAOs taken before clear belong to
 * the closed database and should not be kept.
 */
package tech.velvivan.focusnow.core.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.track.tag.EegJsonConverter
import app.cache.dao.HomeworkTaskDao
import app.cache.dao.LocalTrainDao
import app.cache.dao.SubTagDao
import app.cache.dao.TagDao
import app.cache.entity.HomeworkTaskRecord
import app.cache.entity.LocalTrainRecord
import app.cache.entity.SubTagRecord
import app.cache.entity.TagRecord

/**
 * The version must equal the highest end version among the registered migrations. exportSchema
 * false means Room writes no schema JSON file at build time.
 */
@Database(
    entities = [
        LocalTrainRecord::class, HomeworkTaskRecord::class,
        TagRecord::class, SubTagRecord::class
    ], version = 4, exportSchema = false
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(EegJsonConverter::class)
abstract class UserDatabase : RoomDatabase() {
    abstract fun recordDao(): LocalTrainDao
    abstract fun homeworkTaskDao(): HomeworkTaskDao
    abstract fun tagRecordDao(): TagDao
    abstract fun subTagRecordDao(): SubTagDao

    /**
     * This resets the shared companion instance, not just the receiver. The field is nulled before
     * close so that a concurrent getDatabase call cannot hand out the closed instance.
     */
    fun clear() {
        synchronized(Companion) {
            val db = INSTANCE
            INSTANCE = null
            db?.close()
        }
    }

    companion object {
        /**
         * Volatile lets the unlocked first read in getDatabase see an instance published by
         * another thread.
         */
        @Volatile
        var INSTANCE: UserDatabase? = null

        /**
         * The column is nullable, so existing rows read NULL and SQLite needs no default value.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE LocalTrainRecord ADD COLUMN should_reward INTEGER")
            }
        }
        val MIGRATION_1_3 = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE LocalTrainRecord ADD COLUMN should_reward INTEGER")
                // IF NOT EXISTS makes this step do nothing when the table already exists. The DDL
                // must match the entity exactly, because Room checks the schema after migrating
                // and throws on any difference.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `homework_task_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `local_id` TEXT NOT NULL, `local_created` INTEGER NOT NULL, `local_updated` INTEGER NOT NULL, `subject` TEXT NOT NULL, `subtag` TEXT NOT NULL, `model` INTEGER NOT NULL, `is_train_task` INTEGER NOT NULL, `origin_duration` INTEGER NOT NULL, `rest_time` INTEGER NOT NULL, `eeg_data` TEXT NOT NULL)"
                )
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `homework_task_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `local_id` TEXT NOT NULL, `local_created` INTEGER NOT NULL, `local_updated` INTEGER NOT NULL, `subject` TEXT NOT NULL, `subtag` TEXT NOT NULL, `model` INTEGER NOT NULL, `is_train_task` INTEGER NOT NULL, `origin_duration` INTEGER NOT NULL, `rest_time` INTEGER NOT NULL, `eeg_data` TEXT NOT NULL)"
                )
            }
        }

        /**
         * Upgrading from 1 to 4 could chain 1_3 and 3_4. Room prefers the migration that jumps
         * furthest toward the target, so a version 1 file runs only this one.
         */
        val MIGRATION_1_4 = object : Migration(1, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE LocalTrainRecord ADD COLUMN should_reward INTEGER")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `homework_task_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `local_id` TEXT NOT NULL, `local_created` INTEGER NOT NULL, `local_updated` INTEGER NOT NULL, `subject` TEXT NOT NULL, `subtag` TEXT NOT NULL, `model` INTEGER NOT NULL, `is_train_task` INTEGER NOT NULL, `origin_duration` INTEGER NOT NULL, `rest_time` INTEGER NOT NULL, `eeg_data` TEXT NOT NULL)"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `main_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sub_tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)"
                )
            }
        }
        /**
         * This combines 2_3 and 3_4, so a version 2 file reaches 4 in one step.
         */
        val MIGRATION_2_4 = object : Migration(2, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `homework_task_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `local_id` TEXT NOT NULL, `local_created` INTEGER NOT NULL, `local_updated` INTEGER NOT NULL, `subject` TEXT NOT NULL, `subtag` TEXT NOT NULL, `model` INTEGER NOT NULL, `is_train_task` INTEGER NOT NULL, `origin_duration` INTEGER NOT NULL, `rest_time` INTEGER NOT NULL, `eeg_data` TEXT NOT NULL)"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `main_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sub_tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)"
                )
            }
        }

        /**
         * Both tag tables are created empty. No existing data is moved into them.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `main_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sub_tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)"
                )
            }
        }

        /**
         * There is no destructive fallback. A start version with no path, such as opening a newer
         * file, throws instead of wiping data.
         */
        private fun buildDatabase(context: Context, name: String): UserDatabase {
            return Room
                .databaseBuilder(context, UserDatabase::class.java, name)
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_1_3,
                    MIGRATION_2_3,
                    MIGRATION_1_4,
                    MIGRATION_2_4,
                    MIGRATION_3_4
                )
                .build()
        }

        /**
         * Example: threads A and B both see null. A takes the lock and builds the instance, then B
         * enters the lock and returns A's instance. The name is used only on the first build. A
         * later call with another name still gets the existing instance.
         */
        fun getDatabase(context: Context, name: String): UserDatabase {
            return INSTANCE
                ?: synchronized(this) {
                    // The second null check inside the lock is what stops two threads from each
                    // building a database.
                    INSTANCE ?: buildDatabase(context, name).also {
                        INSTANCE = it
                    }
                }
        }
    }
}
