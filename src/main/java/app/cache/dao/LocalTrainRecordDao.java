/*
 * Reads and writes LocalTrainRecord rows through Room with blocking calls on the caller's thread.
 * Each write runs in its own database transaction. Both insert statements bind through bindRecord,
 * which stores the nullable shouldReward as 1, 0 or NULL. getAll maps those three states back.
 * Rows can be removed by passing a whole record or just its localId, and both paths delete by
 * localId.
 */
package app.cache.dao;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.cache.entity.LocalTrainRecord;
import java.lang.Boolean;
import java.lang.Class;
import java.lang.Integer;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room implementation of {@link LocalTrainDao}, in the form room-compiler generates it.
 */
public final class LocalTrainRecordDao implements LocalTrainDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalTrainRecord> __insertionAdapterOfLocalTrainRecord;

  private final EntityInsertionAdapter<LocalTrainRecord> __insertionAdapterOfLocalTrainRecord_1;

  /**
   * Deletes by the record's localId alone. The other fields of the passed record do not affect
   * which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<LocalTrainRecord> __deletionAdapterOfLocalTrainRecord;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public LocalTrainRecordDao(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalTrainRecord = new EntityInsertionAdapter<LocalTrainRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Plain insert: a conflicting row, such as one with the same localId if that column is the
        // key, makes the insert throw.
        return "INSERT OR ABORT INTO `LocalTrainRecord` (`localId`,`type`,`local_created`,`should_reward`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalTrainRecord entity) {
        bindRecord(statement, entity);
      }
    };
    this.__insertionAdapterOfLocalTrainRecord_1 = new EntityInsertionAdapter<LocalTrainRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same columns and binding as above. Under OR REPLACE, a conflicting row is removed and
        // the new record takes its place.
        return "INSERT OR REPLACE INTO `LocalTrainRecord` (`localId`,`type`,`local_created`,`should_reward`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalTrainRecord entity) {
        bindRecord(statement, entity);
      }
    };
    this.__deletionAdapterOfLocalTrainRecord = new EntityDeletionOrUpdateAdapter<LocalTrainRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `LocalTrainRecord` WHERE `localId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalTrainRecord entity) {
        statement.bindString(1, entity.getLocalId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite matches table names without regard to case, so localtrainrecord and
        // `LocalTrainRecord` name the same table.
        final String _query = "DELETE FROM localtrainrecord WHERE localId = ?";
        return _query;
      }
    };
  }

  private static void bindRecord(final SupportSQLiteStatement statement,
      final LocalTrainRecord entity) {
    statement.bindString(1, entity.getLocalId());
    statement.bindLong(2, entity.getType());
    statement.bindLong(3, entity.getLocalCreated());
    // Three states map to the fourth column: true becomes 1, false becomes 0, and null becomes SQL
    // NULL.
    final Integer _tmp = entity.getShouldReward() == null ? null : (entity.getShouldReward() ? 1 : 0);
    if (_tmp == null) {
      statement.bindNull(4);
    } else {
      statement.bindLong(4, _tmp);
    }
  }

  @Override
  public void insert(final LocalTrainRecord localTrainRecord) {
    // Guards this blocking call against running inside a suspending Room transaction. Room also
    // refuses main-thread use unless the database allows it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalTrainRecord.insert(localTrainRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrReplace(final LocalTrainRecord localTrainRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalTrainRecord_1.insert(localTrainRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecord(final LocalTrainRecord localTrainRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the record's localId into the DELETE above and executes it once. A record
      // with no matching row deletes nothing.
      __deletionAdapterOfLocalTrainRecord.handle(localTrainRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the try block, and released in the outer
    // finally block after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<LocalTrainRecord> getAll() {
    // Reads every row in the order SQLite returns them; no ORDER BY is given. An empty table
    // returns an empty list.
    final String _sql = "SELECT * FROM localtrainrecord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfLocalCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created");
      final int _cursorIndexOfShouldReward = CursorUtil.getColumnIndexOrThrow(_cursor, "should_reward");
      final List<LocalTrainRecord> _result = new ArrayList<LocalTrainRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalTrainRecord _item;
        final String _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
        final long _tmpLocalCreated = _cursor.getLong(_cursorIndexOfLocalCreated);
        final Boolean _tmpShouldReward;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfShouldReward)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfShouldReward);
        }
        // Reverses bindRecord: NULL gives null, 0 gives false, and any other value gives true. For
        // example, a stored 1 reads back as true.
        _tmpShouldReward = _tmp == null ? null : _tmp != 0;
        _item = new LocalTrainRecord(_tmpLocalId, _tmpType, _tmpLocalCreated, _tmpShouldReward);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
