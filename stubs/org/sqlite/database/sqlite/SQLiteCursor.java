package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.CursorWrapper;

/*
 * Stand-in for the SQLite Android bindings' cursor: the framework's cursor behind it.
 */
public class SQLiteCursor extends CursorWrapper {
  SQLiteCursor(Cursor cursor) {
    super(cursor);
  }
}
