package org.sqlite.database.sqlite;

import android.content.ContentValues;

/*
 * Stand-in for the SQLite Android bindings' database class, with only the members the app calls,
 * handing on to the framework's android.database.sqlite.SQLiteDatabase.
 */
public class SQLiteDatabase {
  public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
  public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
  public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

  private final android.database.sqlite.SQLiteDatabase db;

  private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
    this.db = db;
  }

  public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
    // Opens with the device's built-in SQLite, not the SQLite library the bindings bundle, so the
    // SQL features on hand follow the device.
    return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
  }

  public SQLiteCursor rawQuery(String sql, String[] selectionArgs) {
    return new SQLiteCursor(db.rawQuery(sql, selectionArgs));
  }

  public void execSQL(String sql) {
    db.execSQL(sql);
  }

  public int delete(String table, String whereClause, String[] whereArgs) {
    return db.delete(table, whereClause, whereArgs);
  }

  public long insert(String table, String nullColumnHack, ContentValues values) {
    return db.insert(table, nullColumnHack, values);
  }

  public void beginTransaction() {
    db.beginTransaction();
  }

  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  public void endTransaction() {
    db.endTransaction();
  }

  public void close() {
    db.close();
  }
}
