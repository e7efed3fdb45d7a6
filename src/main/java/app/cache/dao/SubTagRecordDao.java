/*
 * Stores sub-tag entries in sub_tag_record through Room, with suspending methods run by
 * CoroutinesRoom.execute. There is a single write path, insertOrReplace. It binds a record's five
 * fields and stores active as 1 or 0, and both reads turn that back into a boolean. Deletes remove
 * either every row or the rows with one sub_tag value. Reads return all rows, oldest create_at
 * first, or the first row for a given sub_tag.
 */
package app.cache.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.cache.entity.SubTagRecord;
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

/**
 * Room implementation of {@link SubTagDao}, in the form room-compiler generates it.
 */
public final class SubTagRecordDao implements SubTagDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SubTagRecord> __insertionAdapterOfSubTagRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySubTag;

  public SubTagRecordDao(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubTagRecord = new EntityInsertionAdapter<SubTagRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The only insert uses OR REPLACE, so a conflicting row is replaced, not reported. nullif
        // turns an id of 0 into NULL, which lets an integer primary key take the next row id.
        return "INSERT OR REPLACE INTO `sub_tag_record` (`id`,`sub_tag`,`create_at`,`modify_at`,`active`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SubTagRecord entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getSubTag());
        statement.bindLong(3, entity.getCreateAt());
        statement.bindLong(4, entity.getModifyAt());
        // true is stored as 1 and false as 0. The reads below treat any non-zero value as true.
        final int _tmp = entity.getActive() ? 1 : 0;
        statement.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sub_tag_record";
        return _query;
      }
    };
    // Deletes every row whose sub_tag equals the bound value. No match deletes nothing.
    this.__preparedStmtOfDeleteBySubTag = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sub_tag_record  WHERE sub_tag = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertOrReplace(final SubTagRecord subTagRecord,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the write on Room's transaction dispatcher unless a transaction is
    // already open. The insert commits only if it returns without throwing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSubTagRecord.insert(subTagRecord);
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
        // The shared statement is acquired outside the transaction and released in the outer
        // finally block, so a failed delete still returns it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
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
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBySubTag(final String subTag,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The sub-tag is bound before the try. Only rows with exactly this sub_tag value are
        // removed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySubTag.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, subTag);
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
          __preparedStmtOfDeleteBySubTag.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<SubTagRecord>> $completion) {
    // Rows come back in ascending create_at order, so the oldest entry is first. The order of rows
    // with equal create_at is not fixed by this query.
    final String _sql = "SELECT * FROM sub_tag_record ORDER BY create_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal ties the query to the coroutine, so cancelling the caller stops the
    // read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SubTagRecord>>() {
      @Override
      @NonNull
      public List<SubTagRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSubTag = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_tag");
          final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
          final int _cursorIndexOfModifyAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_at");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          // The list is sized from the row count. An empty table gives an empty list.
          final List<SubTagRecord> _result = new ArrayList<SubTagRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SubTagRecord _item;
            final int _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpSubTag = _cursor.getString(_cursorIndexOfSubTag);
            final long _tmpCreateAt = _cursor.getLong(_cursorIndexOfCreateAt);
            final long _tmpModifyAt = _cursor.getLong(_cursorIndexOfModifyAt);
            final int _tmp = _cursor.getInt(_cursorIndexOfActive);
            // 0 reads as inactive and any other stored value as active, matching the binding in
            // the insert adapter.
            final boolean _tmpActive = _tmp != 0;
            _item = new SubTagRecord(_tmpId, _tmpSubTag, _tmpCreateAt, _tmpModifyAt, _tmpActive);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getBySubTag(final String subTag,
      final Continuation<? super SubTagRecord> $completion) {
    final String _sql = "SELECT * FROM sub_tag_record WHERE sub_tag = ?";
    // Acquired with room for one argument, which is bound on the next lines before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, subTag);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SubTagRecord>() {
      @Override
      @Nullable
      public SubTagRecord call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSubTag = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_tag");
          final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
          final int _cursorIndexOfModifyAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_at");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final SubTagRecord _result;
          // Only the first row is read. If several rows share this sub_tag, the rest are ignored.
          if (_cursor.moveToFirst()) {
            final int _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpSubTag = _cursor.getString(_cursorIndexOfSubTag);
            final long _tmpCreateAt = _cursor.getLong(_cursorIndexOfCreateAt);
            final long _tmpModifyAt = _cursor.getLong(_cursorIndexOfModifyAt);
            final int _tmp = _cursor.getInt(_cursorIndexOfActive);
            final boolean _tmpActive = _tmp != 0;
            _result = new SubTagRecord(_tmpId, _tmpSubTag, _tmpCreateAt, _tmpModifyAt, _tmpActive);
          } else {
            // No matching row resumes the caller with null, as the Nullable annotation on call
            // declares.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list of converter classes this DAO needs from the database is empty. All of its columns
    // are plain numbers and strings.
    return Collections.emptyList();
  }
}
