/*
 * Reads and writes rows of homework_task_record through Room. Each DAO method suspends via
 * CoroutinesRoom.execute, and the writes run inside a database transaction. Both insert paths bind
 * through bindRecord, which places a record's eleven fields in column order and stores the EEG
 * data as JSON text. getAll reverses that mapping with the same converter instance. Each delete
 * method acquires its shared prepared statement, executes it, and releases it in a finally block.
 */
package app.cache.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.cache.entity.HomeworkTaskRecord;
import app.track.tag.EegJsonConverter;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import tech.velvivan.focusnow.domain.model.course.EEGData;

/**
 * Room implementation of {@link HomeworkTaskDao}, in the form room-compiler generates it.
 */
public final class HomeworkTaskDao2 implements HomeworkTaskDao {
  private final RoomDatabase __db;

  /**
   * Plain insert: on a constraint conflict, such as an existing key, SQLite aborts the statement
   * and the insert throws.
   */
  private final EntityInsertionAdapter<HomeworkTaskRecord> __insertionAdapterOfHomeworkTaskRecord;

  /**
   * One converter instance serves both directions: toJson2 when binding and fromJson2 when reading
   * rows.
   */
  private final EegJsonConverter __eegJsonConverter = new EegJsonConverter();

  /**
   * The same columns and binding as the plain insert, but under OR REPLACE. On a conflict, the
   * existing row is deleted and the new one is written.
   */
  private final EntityInsertionAdapter<HomeworkTaskRecord> __insertionAdapterOfHomeworkTaskRecord_1;

  /**
   * Each SharedSQLiteStatement compiles its SQL once and reuses it. acquire must be paired with
   * release so the next call can reuse or recreate it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByLocalId;

  public HomeworkTaskDao2(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHomeworkTaskRecord = new EntityInsertionAdapter<HomeworkTaskRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL. When id is an integer primary key, SQLite
        // then picks the next row id instead of storing 0.
        return "INSERT OR ABORT INTO `homework_task_record` (`id`,`local_id`,`local_created`,`local_updated`,`subject`,`subtag`,`model`,`is_train_task`,`origin_duration`,`rest_time`,`eeg_data`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HomeworkTaskRecord entity) {
        bindRecord(statement, entity);
      }
    };
    this.__insertionAdapterOfHomeworkTaskRecord_1 = new EntityInsertionAdapter<HomeworkTaskRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Differs from the query above only in OR REPLACE. A record whose non-zero id matches an
        // existing row replaces that row.
        return "INSERT OR REPLACE INTO `homework_task_record` (`id`,`local_id`,`local_created`,`local_updated`,`subject`,`subtag`,`model`,`is_train_task`,`origin_duration`,`rest_time`,`eeg_data`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HomeworkTaskRecord entity) {
        bindRecord(statement, entity);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM homework_task_record";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByLocalId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM homework_task_record WHERE local_id = ?";
        return _query;
      }
    };
  }

  /**
   * Placeholder indexes 1 to 11 must follow the column order of both INSERT strings. Reordering
   * either one would write values into the wrong columns.
   */
  private void bindRecord(final SupportSQLiteStatement statement, final HomeworkTaskRecord entity) {
    statement.bindLong(1, entity.getId());
    statement.bindString(2, entity.getLocalId());
    statement.bindLong(3, entity.getLocalCreated());
    statement.bindLong(4, entity.getLocalUpdated());
    statement.bindString(5, entity.getSubject());
    statement.bindString(6, entity.getSubtag());
    statement.bindLong(7, entity.getModel());
    // SQLite has no boolean type, so true is stored as 1 and false as 0. getAll reads any non-zero
    // value back as true.
    final int _tmp = entity.isTrainTask() ? 1 : 0;
    statement.bindLong(8, _tmp);
    statement.bindLong(9, entity.getOriginDuration());
    statement.bindLong(10, entity.getRestTime());
    // The EEG data is written as a JSON string in the eeg_data column.
    final String _tmp_1 = __eegJsonConverter.toJson2(entity.getEegData());
    statement.bindString(11, _tmp_1);
  }

  @Override
  public Object insert(final HomeworkTaskRecord homeworkTaskRecord,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the callable as a write, on Room's transaction dispatcher unless a
    // transaction is already open. The caller suspends until it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Only setTransactionSuccessful commits the insert. If insert throws, the finally block
        // ends the transaction without it, and the row is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfHomeworkTaskRecord.insert(homeworkTaskRecord);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertOrReplace(final HomeworkTaskRecord homeworkTaskRecord,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfHomeworkTaskRecord_1.insert(homeworkTaskRecord);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally
        // block, so it returns to the shared slot even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Deletes every row. On an empty table it changes nothing and still completes
            // normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByLocalId(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The id is bound before the try. Rows with any other local_id are untouched, and an id
        // that matches nothing deletes nothing.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLocalId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByLocalId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<HomeworkTaskRecord>> $completion) {
    // The query object comes from Room's pool with zero arguments. It is released in the finally
    // block below once the rows are read.
    final String _sql = "SELECT * FROM homework_task_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read. The cancellation signal lets cancelling the coroutine
    // cancel the running query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<HomeworkTaskRecord>>() {
      @Override
      @NonNull
      public List<HomeworkTaskRecord> call() throws Exception {
        // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow fails
        // fast if a column is missing from the table.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
          final int _cursorIndexOfLocalCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created");
          final int _cursorIndexOfLocalUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfSubtag = CursorUtil.getColumnIndexOrThrow(_cursor, "subtag");
          final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
          final int _cursorIndexOfIsTrainTask = CursorUtil.getColumnIndexOrThrow(_cursor, "is_train_task");
          final int _cursorIndexOfOriginDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "origin_duration");
          final int _cursorIndexOfRestTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rest_time");
          final int _cursorIndexOfEegData = CursorUtil.getColumnIndexOrThrow(_cursor, "eeg_data");
          // The list is sized from the row count. An empty table yields an empty list, not null.
          final List<HomeworkTaskRecord> _result = new ArrayList<HomeworkTaskRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HomeworkTaskRecord _item;
            final int _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            final long _tmpLocalCreated = _cursor.getLong(_cursorIndexOfLocalCreated);
            final long _tmpLocalUpdated = _cursor.getLong(_cursorIndexOfLocalUpdated);
            final String _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            final String _tmpSubtag = _cursor.getString(_cursorIndexOfSubtag);
            final int _tmpModel = _cursor.getInt(_cursorIndexOfModel);
            final int _tmp = _cursor.getInt(_cursorIndexOfIsTrainTask);
            // Reverses bindRecord: 0 becomes false, and any other stored value becomes true.
            final boolean _tmpIsTrainTask = _tmp != 0;
            final int _tmpOriginDuration = _cursor.getInt(_cursorIndexOfOriginDuration);
            final long _tmpRestTime = _cursor.getLong(_cursorIndexOfRestTime);
            final String _tmp_1;
            // A NULL eeg_data column reaches fromJson2 as null, not as an empty string.
            if (_cursor.isNull(_cursorIndexOfEegData)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfEegData);
            }
            final EEGData _tmpEegData = __eegJsonConverter.fromJson2(_tmp_1);
            _item = new HomeworkTaskRecord(_tmpId, _tmpLocalId, _tmpLocalCreated, _tmpLocalUpdated,
                _tmpSubject, _tmpSubtag, _tmpModel, _tmpIsTrainTask, _tmpOriginDuration,
                _tmpRestTime, _tmpEegData);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Closing the cursor before releasing the query returns both resources even when reading
          // a row throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list of converter classes the database must supply is empty. The EEG converter is
    // created by this class's own field instead.
    return Collections.emptyList();
  }
}
