/*
 * Implements the app's Room database over four tables. The nested delegate creates, drops and
 * validates their schema, and one lazily built DAO is handed out per table. createOpenHelper wires
 * the delegate into a RoomOpenHelper, which calls createAllTables and onCreate for a new file,
 * onValidateSchema to compare the file against the expected column maps, and onOpen once the
 * database is usable. onOpen stores the handle and starts the invalidation tracker, whose table
 * list comes from createInvalidationTracker. The DAO getters share the four volatile fields and
 * this instance's monitor, and clearAllTables empties every table in one transaction before
 * reclaiming file space.
 */
package tech.velvivan.focusnow.core.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.cache.dao.HomeworkTaskDao;
import app.cache.dao.HomeworkTaskDao2;
import app.cache.dao.LocalTrainDao;
import app.cache.dao.LocalTrainRecordDao;
import app.cache.dao.SubTagDao;
import app.cache.dao.SubTagRecordDao;
import app.cache.dao.TagDao;
import app.cache.dao.TagDaoImpl;

public final class UserDatabase_Impl extends UserDatabase {

    /**
     * Cached DAO, null until homeworkTaskDao() first builds it; volatile so the unlocked read in
     * the getter sees a fully published instance.
     */
    public volatile HomeworkTaskDao homeworkTaskDao;

    /**
     * Cached by subTagRecordDao() under the same double-checked pattern.
     */
    public volatile SubTagDao subTagDao;

    /**
     * Cached by recordDao(); the getter name differs from this field.
     */
    public volatile LocalTrainDao localTrainDao;

    /**
     * Cached by tagRecordDao() under the same double-checked pattern.
     */
    public volatile TagDao tagDao;

    /* Creates, drops, opens and validates the database schema. */
    public class SchemaDelegate extends RoomOpenHelper.Delegate {
        /**
         * version is the schema version handed on to RoomOpenHelper; createOpenHelper supplies 4.
         */
        public SchemaDelegate(int version) {
            super(version);
        }

        @Override // androidx.room.RoomOpenHelper.Delegate
        public void createAllTables(SupportSQLiteDatabase db) {
            // LocalTrainRecord is keyed by a TEXT localId that callers supply, unlike the other
            // three tables, whose INTEGER id is assigned by AUTOINCREMENT.
            db.execSQL("CREATE TABLE IF NOT EXISTS `LocalTrainRecord` (`localId` TEXT NOT NULL, `type` INTEGER NOT NULL, `local_created` INTEGER NOT NULL, `should_reward` INTEGER, PRIMARY KEY(`localId`))");
            // With AUTOINCREMENT, SQLite records the highest id in sqlite_sequence and does not
            // hand out an id again after its row is deleted.
            db.execSQL("CREATE TABLE IF NOT EXISTS `homework_task_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `local_id` TEXT NOT NULL, `local_created` INTEGER NOT NULL, `local_updated` INTEGER NOT NULL, `subject` TEXT NOT NULL, `subtag` TEXT NOT NULL, `model` INTEGER NOT NULL, `is_train_task` INTEGER NOT NULL, `origin_duration` INTEGER NOT NULL, `rest_time` INTEGER NOT NULL, `eeg_data` TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `main_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `sub_tag_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sub_tag` TEXT NOT NULL, `create_at` INTEGER NOT NULL, `modify_at` INTEGER NOT NULL, `active` INTEGER NOT NULL)");
            // room_master_table holds the identity hash that RoomOpenHelper reads on each open to
            // decide whether the file's schema matches this code.
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // This hash must equal the first hash passed to RoomOpenHelper in createOpenHelper().
            // The single row uses the fixed id 42, so INSERT OR REPLACE overwrites it rather than
            // adding a second row. IF NOT EXISTS lets these statements rerun against an existing
            // file without failing.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '42d62adbb0a6eb9d0a9155a5842dcc7c')");
        }

        @Override // androidx.room.RoomOpenHelper.Delegate
        public void dropAllTables(SupportSQLiteDatabase db) {
            // Runs when Room rebuilds the database destructively; the four tables are already gone
            // when onDestructiveMigration is called, and room_master_table is left in place.
            db.execSQL("DROP TABLE IF EXISTS `LocalTrainRecord`");
            db.execSQL("DROP TABLE IF EXISTS `homework_task_record`");
            db.execSQL("DROP TABLE IF EXISTS `tag_record`");
            db.execSQL("DROP TABLE IF EXISTS `sub_tag_record`");
            // mCallbacks is null when no callback was registered, so the loop is skipped;
            // otherwise each element is cast back to RoomDatabase.Callback and called in list
            // order.
            List list = UserDatabase_Impl.this.mCallbacks;
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Object obj = UserDatabase_Impl.this.mCallbacks.get(i);
                    ((RoomDatabase.Callback) obj).onDestructiveMigration(db);
                }
            }
        }

        @Override // androidx.room.RoomOpenHelper.Delegate
        public void onCreate(SupportSQLiteDatabase db) {
            // Called after createAllTables for a brand-new file, so callbacks can seed rows into
            // the fresh, empty tables.
            List list = UserDatabase_Impl.this.mCallbacks;
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Object obj = UserDatabase_Impl.this.mCallbacks.get(i);
                    ((RoomDatabase.Callback) obj).onCreate(db);
                }
            }
        }

        @Override // androidx.room.RoomOpenHelper.Delegate
        public void onOpen(SupportSQLiteDatabase db) {
            // The handle is stored first, then internalInitInvalidationTracker runs, then every
            // callback's onOpen. Callbacks therefore run after both steps.
            UserDatabase_Impl.this.mDatabase = db;
            // Prepares change tracking for the tables listed in createInvalidationTracker, so
            // observers learn of later writes to them.
            UserDatabase_Impl.this.internalInitInvalidationTracker(db);
            List list = UserDatabase_Impl.this.mCallbacks;
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Object obj = UserDatabase_Impl.this.mCallbacks.get(i);
                    ((RoomDatabase.Callback) obj).onOpen(db);
                }
            }
        }

        /**
         * Nothing extra is done after migrations run.
         */
        @Override // androidx.room.RoomOpenHelper.Delegate
        public void onPostMigrate(SupportSQLiteDatabase db) {
        }

        @Override // androidx.room.RoomOpenHelper.Delegate
        public void onPreMigrate(SupportSQLiteDatabase db) {
            // Drops Room's full-text-search sync triggers before any migration runs;
            // createAllTables defines no full-text tables.
            DBUtil.dropFtsSyncTriggers(db);
        }

        @Override // androidx.room.RoomOpenHelper.Delegate
        public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
            // Tables are checked in turn and the first mismatch returns at once, naming the table
            // and its entity class and printing both layouts; tables after it are then not
            // checked.
            HashMap hashMap = new HashMap(4);
            // The third argument follows the NOT NULL flags in the CREATE statements:
            // should_reward is the only nullable column, so it alone gets false. The fourth
            // argument is 1 only on primary-key columns. Any DDL change must be mirrored in these
            // maps, or onValidateSchema reports a mismatch.
            hashMap.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, 1));
            hashMap.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
            hashMap.put("local_created", new TableInfo.Column("local_created", "INTEGER", true, 0, null, 1));
            hashMap.put("should_reward", new TableInfo.Column("should_reward", "INTEGER", false, 0, null, 1));
            // The two empty sets mean no foreign keys and no indices are expected, so an index
            // present in the file also makes the comparison fail.
            TableInfo localTrainExpected = new TableInfo("LocalTrainRecord", hashMap, new HashSet(0), new HashSet(0));
            // TableInfo.read queries the file's actual columns, keys and indices, so the
            // comparison reflects what is on disk.
            TableInfo localTrainFound = TableInfo.read(db, "LocalTrainRecord");
            if (!localTrainExpected.equals(localTrainFound)) {
                return new RoomOpenHelper.ValidationResult(false, "LocalTrainRecord(tech.velvivan.focusnow.core.room.entities.LocalTrainRecord).\n Expected:\n" + localTrainExpected + "\n Found:\n" + localTrainFound);
            }
            // Initial capacity matches the eleven columns of homework_task_record.
            HashMap hashMap2 = new HashMap(11);
            // id is the only primary-key column, so its position is 1 and every other column here
            // has 0.
            hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            hashMap2.put("local_id", new TableInfo.Column("local_id", "TEXT", true, 0, null, 1));
            hashMap2.put("local_created", new TableInfo.Column("local_created", "INTEGER", true, 0, null, 1));
            hashMap2.put("local_updated", new TableInfo.Column("local_updated", "INTEGER", true, 0, null, 1));
            hashMap2.put("subject", new TableInfo.Column("subject", "TEXT", true, 0, null, 1));
            hashMap2.put("subtag", new TableInfo.Column("subtag", "TEXT", true, 0, null, 1));
            hashMap2.put("model", new TableInfo.Column("model", "INTEGER", true, 0, null, 1));
            hashMap2.put("is_train_task", new TableInfo.Column("is_train_task", "INTEGER", true, 0, null, 1));
            hashMap2.put("origin_duration", new TableInfo.Column("origin_duration", "INTEGER", true, 0, null, 1));
            hashMap2.put("rest_time", new TableInfo.Column("rest_time", "INTEGER", true, 0, null, 1));
            hashMap2.put("eeg_data", new TableInfo.Column("eeg_data", "TEXT", true, 0, null, 1));
            TableInfo homeworkExpected = new TableInfo("homework_task_record", hashMap2, new HashSet(0), new HashSet(0));
            TableInfo homeworkFound = TableInfo.read(db, "homework_task_record");
            if (!homeworkExpected.equals(homeworkFound)) {
                return new RoomOpenHelper.ValidationResult(false, "homework_task_record(tech.velvivan.focusnow.core.room.entities.HomeworkTaskRecord).\n Expected:\n" + homeworkExpected + "\n Found:\n" + homeworkFound);
            }
            // tag_record and sub_tag_record have the same shape apart from main_tag versus
            // sub_tag.
            HashMap hashMap3 = new HashMap(5);
            hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            hashMap3.put("main_tag", new TableInfo.Column("main_tag", "TEXT", true, 0, null, 1));
            hashMap3.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0, null, 1));
            hashMap3.put("modify_at", new TableInfo.Column("modify_at", "INTEGER", true, 0, null, 1));
            hashMap3.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
            TableInfo tagExpected = new TableInfo("tag_record", hashMap3, new HashSet(0), new HashSet(0));
            TableInfo tagFound = TableInfo.read(db, "tag_record");
            if (!tagExpected.equals(tagFound)) {
                return new RoomOpenHelper.ValidationResult(false, "tag_record(tech.velvivan.focusnow.core.room.entities.TagRecord).\n Expected:\n" + tagExpected + "\n Found:\n" + tagFound);
            }
            HashMap hashMap4 = new HashMap(5);
            hashMap4.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            hashMap4.put("sub_tag", new TableInfo.Column("sub_tag", "TEXT", true, 0, null, 1));
            hashMap4.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0, null, 1));
            hashMap4.put("modify_at", new TableInfo.Column("modify_at", "INTEGER", true, 0, null, 1));
            hashMap4.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
            TableInfo subTagExpected = new TableInfo("sub_tag_record", hashMap4, new HashSet(0), new HashSet(0));
            TableInfo subTagFound = TableInfo.read(db, "sub_tag_record");
            if (!subTagExpected.equals(subTagFound)) {
                return new RoomOpenHelper.ValidationResult(false, "sub_tag_record(tech.velvivan.focusnow.core.room.entities.SubTagRecord).\n Expected:\n" + subTagExpected + "\n Found:\n" + subTagFound);
            }
            // All four tables matched, so there is no message to report.
            return new RoomOpenHelper.ValidationResult(true, null);
        }
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread unless the database was configured to allow it,
        // since the deletes and VACUUM can be slow.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The four deletes share one transaction: either all tables are emptied or, on
            // failure, none are.
            super.beginTransaction();
            db.execSQL("DELETE FROM `LocalTrainRecord`");
            db.execSQL("DELETE FROM `homework_task_record`");
            db.execSQL("DELETE FROM `tag_record`");
            db.execSQL("DELETE FROM `sub_tag_record`");
            // If any DELETE throws, setTransactionSuccessful is skipped, but the finally block still
            // runs.
            super.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise the deletes
            // are rolled back.
            super.endTransaction();
            // A full WAL checkpoint writes the log back into the main file before VACUUM; the
            // cursor is closed at once because only the side effect matters.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so if the caller still holds an outer
            // transaction, the file's free space is not reclaimed.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The first map holds shadow-table mappings and the second holds view-to-table sets; both
        // are empty because the schema has no full-text tables and no views.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Lists exactly the tables created in SchemaDelegate.createAllTables. A new table has to be added here
        // as well as in createAllTables, dropAllTables and onValidateSchema.
        return new InvalidationTracker(this, hashMap, hashMap2, "LocalTrainRecord", "homework_task_record", "tag_record", "sub_tag_record");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The version 4 and this first hash go together with the row written in SchemaDelegate.createAllTables.
        // Changing the DDL there without updating both leaves them inconsistent.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new SchemaDelegate(4), "42d62adbb0a6eb9d0a9155a5842dcc7c", "cc7fed64688c3105293ef263e886bf56");
        // The RoomOpenHelper is installed as the SQLite open callback, so its create, upgrade and
        // open hooks drive the SchemaDelegate methods.
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build();
        // The factory carried in the configuration builds the actual helper, so the SQLite backend
        // comes from the configuration rather than from this class.
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO interface is paired with the type converters its implementation reports, and
        // Room checks this map against the converters supplied when the database is built.
        HashMap hashMap = new HashMap();
        hashMap.put(TagDao.class, TagDaoImpl.getRequiredConverters());
        hashMap.put(SubTagDao.class, SubTagRecordDao.getRequiredConverters());
        hashMap.put(LocalTrainDao.class, LocalTrainRecordDao.getRequiredConverters());
        hashMap.put(HomeworkTaskDao.class, HomeworkTaskDao2.getRequiredConverters());
        return hashMap;
    }

    @Override // tech.velvivan.focusnow.core.room.UserDatabase
    public HomeworkTaskDao homeworkTaskDao() {
        HomeworkTaskDao dao;
        // Double-checked locking: once the DAO is built, the volatile read skips the lock, and the
        // second null check under the lock stops two threads from each creating one, so every
        // caller gets the same instance.
        if (this.homeworkTaskDao != null) {
            return this.homeworkTaskDao;
        }
        synchronized (this) {
            if (this.homeworkTaskDao == null) {
                this.homeworkTaskDao = new HomeworkTaskDao2(this);
            }
            // Read inside the lock, so the value returned is the one this block saw or published.
            dao = this.homeworkTaskDao;
        }
        return dao;
    }

    @Override // tech.velvivan.focusnow.core.room.UserDatabase
    public LocalTrainDao recordDao() {
        LocalTrainDao dao;
        // Same pattern; it builds and caches a LocalTrainRecordDao in localTrainDao.
        if (this.localTrainDao != null) {
            return this.localTrainDao;
        }
        synchronized (this) {
            if (this.localTrainDao == null) {
                this.localTrainDao = new LocalTrainRecordDao(this);
            }
            dao = this.localTrainDao;
        }
        return dao;
    }

    @Override // tech.velvivan.focusnow.core.room.UserDatabase
    public SubTagDao subTagRecordDao() {
        SubTagDao dao;
        // Same pattern; it builds and caches a SubTagRecordDao in subTagDao.
        if (this.subTagDao != null) {
            return this.subTagDao;
        }
        synchronized (this) {
            if (this.subTagDao == null) {
                this.subTagDao = new SubTagRecordDao(this);
            }
            dao = this.subTagDao;
        }
        return dao;
    }

    @Override // tech.velvivan.focusnow.core.room.UserDatabase
    public TagDao tagRecordDao() {
        TagDao dao;
        // Same pattern; it builds and caches a TagDaoImpl in tagDao.
        if (this.tagDao != null) {
            return this.tagDao;
        }
        synchronized (this) {
            if (this.tagDao == null) {
                this.tagDao = new TagDaoImpl(this);
            }
            dao = this.tagDao;
        }
        return dao;
    }
}
