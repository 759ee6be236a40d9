/*
 * Wraps one SQLite database file and answers requests against it as CpWebData results: arbitrary
 * SQL rows serialized as JSON arrays, key-value lookups in a kvt table filtered by language, map
 * tiles from a tiles table, track points in a log table, and nearby names from a gaz table. The db
 * handle is the shared state; close() nulls it and reopen() restores it from the remembered
 * filename and mode, and every query method dereferences db, so it must be open. execSql,
 * execSql2, execSql3, getValueA and getValue catch exceptions and return the exception text with
 * code 500, while the tile, track and gazetteer methods let exceptions propagate to the caller.
 */
package com.pritevik.classic;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class CpDatabase {
  /**
   * True when the file was opened read-only; reopen() reuses it so the mode survives a close.
   */
  boolean filemode;
  SQLiteDatabase db=null;
  /**
   * Path of the opened file; delDb sets it to null, after which reopen() does nothing.
   */
  String filename = null;
  /**
   * Opens read-only when ro is true, otherwise read-write, creating the file if it does not exist.
   */
  CpDatabase(String dbfile, boolean ro) throws Exception {
    try {
      if (ro) {
        db = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      } else {
        db = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      }
      // Set only after the open succeeds, so a failed constructor leaves filename null.
      filename = dbfile;
      filemode = ro;
    } catch (Exception e) {
      db=null;
      // The underlying exception is replaced, so callers see only this fixed message.
      throw new Exception("DB OPEN FAILS");
    }
  }
  
  /**
   * If the handle is still open at collection time it is closed here; anything thrown, including
   * by super.finalize(), is logged instead of propagated.
   */
  @Override
  protected void finalize() {
    try {
      if (db != null) {
        db.close();
        db = null;
      }
      super.finalize();
    } catch (Throwable ex) {
      Logger.getLogger(CpDatabase.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
  
  /**
   * Nulling db is what lets reopen() detect the closed state; a second call does nothing.
   */
  void close() {
    if (db!=null) {
      db.close();
      db=null;
    }
  }

  /**
   * Does nothing when the handle is already open or when delDb has cleared filename.
   */
  void reopen() {
    if (filename!=null && db==null) {
      if (filemode) {
        db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      } else {
        db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      }
    }
  }
  
  /**
   * Deletes a database file and returns its name prefixed with "000", or "500" for the one name
   * that is refused.
   */
  CpWebData delDb(String dbfile) {
    if (dbfile.compareTo("A0000002.navipack") == 0) {
      return new CpWebData("500 "+dbfile, 4, 200);
    }
    // When the file is the one this instance holds, the handle is closed first and the name is
    // forgotten, so reopen() will not recreate it.
    if (dbfile.equals(filename)) {
      close();
      filename = null;
    }
    try {
       File file = new File(dbfile);
       // The boolean result is not checked, so a missing file still gets the "000" reply.
       file.delete();
     } catch (Exception e) {
       Log.d("pritevik", dbfile+" "+e.toString());
     }
    return new CpWebData("000 "+dbfile, 4, 200);
  }
  
  /**
   * Returns every row as a JSON array of arrays; for rows (1,'a') and (null,2.5) the text is
   * [[1,A],[null,2.5]], with A being jsonEscape's output for 'a', and no rows gives [].
   */
  CpWebData execSql(String sql) {
    CpWebData wr;
    try {
      SQLiteCursor cursor = (SQLiteCursor)db.rawQuery(sql, null);
      StringBuilder txt = new StringBuilder();
      txt.append('[');
      // False until the first row is written, so each later row is preceded by a comma.
      boolean rowmode=false;
      int cc = cursor.getColumnCount();
      while (cursor.moveToNext()) {
        if (rowmode) {
          txt.append(",[");
        } else{
          txt.append('[');
          rowmode=true;
        }
        // Reset for every row, so the comma logic restarts at column 0.
        boolean first=false;
        for (int i=0;i<cc;++i) {
          if (first) {
            txt.append(",");
          } else {
            first=true;
          }
          if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
            txt.append("null");
          } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
            txt.append(cursor.getLong(i));
          } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
            // getFloat reads the value at single precision, so doubles lose digits here.
            txt.append(cursor.getFloat(i));
          } else if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
            txt.append(CpWebData.jsonEscape(cursor.getString(i)));
          } else {
            // Any other type is a blob, decoded as UTF-8 and emitted as an escaped string.
            byte[] bb = cursor.getBlob(i);
            String str = new String(bb, CpNvApp.UTF8_CHARSET);
            txt.append(CpWebData.jsonEscape(str));
          }
        }
        txt.append(']');
      }
      txt.append(']');
      wr = new CpWebData(txt, 5, 200);
      cursor.close();
    } catch (Exception e) {
      Log.d("pritevik", sql+" "+e.toString());
      wr = new CpWebData(e.toString(), 4, 500);
    }
    return wr;
  }

  /**
   * Same serialization as execSql, but binds u as the only ? parameter, so sql must contain
   * exactly one placeholder.
   */
  CpWebData execSql2(String sql, String u) {
    CpWebData wr;
    try {
      SQLiteCursor cursor = (SQLiteCursor)db.rawQuery(sql, new String[]{u});
      StringBuilder txt = new StringBuilder();
      txt.append('[');
      boolean rowmode=false;
      int cc = cursor.getColumnCount();
      while (cursor.moveToNext()) {
        if (rowmode) {
          txt.append(",[");
        } else{
          txt.append('[');
          rowmode=true;
        }
        boolean first=false;
        for (int i=0;i<cc;++i) {
          if (first) {
            txt.append(",");
          } else {
            first=true;
          }
          if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
            txt.append("null");
          } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
            txt.append(cursor.getLong(i));
          } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
            txt.append(cursor.getFloat(i));
          } else if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
            txt.append(CpWebData.jsonEscape(cursor.getString(i)));
          } else {
            byte[] bb = cursor.getBlob(i);
            String str = new String(bb, CpNvApp.UTF8_CHARSET);
            txt.append(CpWebData.jsonEscape(str));
          }
        }
        txt.append(']');
      }
      txt.append(']');
      wr = new CpWebData(txt, 5, 200);
      cursor.close();
    } catch (Exception e) {
      Log.d("pritevik", sql+" "+e.toString());
      wr = new CpWebData(e.toString(), 4, 500);
    }
    return wr;
  }

  /**
   * For statements that return no rows; success yields the text "OK".
   */
  CpWebData execSql3(String sql) {
    CpWebData wr;
    try {
      db.execSQL(sql);
      wr = new CpWebData("OK", 5, 200);
    } catch (Exception e) {
      Log.e("pritevik", e.toString());
      wr = new CpWebData(e.toString(), 4, 500);
    }
    return wr;
  }

  /**
   * Uses the application-wide language CpNvApp.alang.
   */
  CpWebData getValueA(String key) {
    return getValueA(key, CpNvApp.alang);
  }

  /**
   * Collects the v column of every row whose key equals the lowercased key and whose l is the
   * given language or '**'.
   */
  CpWebData getValueA(String key, String lang) {
    CpWebData wr;
    try {
      SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT v FROM kvt WHERE k=LOWER(?) and l IN (?,'**')", new String[]{key, lang});
      StringBuilder txt = new StringBuilder();
      boolean first=false;
      txt.append('[');
      while (cursor.moveToNext()) {
        if (first) {
          txt.append(',');
        } else{
          first=true;
        }
        // Values are appended verbatim, not passed through jsonEscape, so the result is valid JSON
        // only when each stored value is itself JSON text.
        if (cursor.getType(0)==Cursor.FIELD_TYPE_BLOB) {
          txt.append(new String(cursor.getBlob(0), CpNvApp.UTF8_CHARSET));
        } else {
          txt.append(cursor.getString(0));
        }
      }
      txt.append(']');
      wr = new CpWebData(txt, 5, 200);
      cursor.close();
    } catch (Exception e) {
      Log.d("pritevik",e.toString());
      wr = new CpWebData(e.toString(), 4, 500);
    }
    return wr;
  }

  CpWebData getValue(String key) throws Exception {
    return getValue(key, CpNvApp.alang);
  }

  /**
   * Returns the first matching value as raw bytes with its stored type t, or "OK" with code 404
   * when nothing matches; keys compare case-insensitively.
   */
  CpWebData getValue(String key, String lang) throws Exception {
    CpWebData wr;
    try {
      Log.d("key",key);
      // Casting v to a blob makes getBlob return the stored bytes whether the value was saved as
      // text or binary.
      SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT cast(v as blob),t,length(cast(v as blob)) FROM kvt WHERE k=? COLLATE NOCASE and l IN (?,'**')", new String[]{key, lang});
      if (cursor.moveToFirst()) {
        // Column t becomes the CpWebData type code for the returned bytes.
        int ct = cursor.getInt(1);
        cursor.getInt(2);
        byte[] txt = cursor.getBlob(0);
        wr = new CpWebData(txt, ct, 200);
      } else {
        wr = new CpWebData("OK", 0, 404);
      }
      cursor.close();
    } catch (Exception e) {
      Log.d("pritevik",e.toString());
      wr = new CpWebData(e.toString(), 4, 500);
    }
    return wr;
  }
  
  /**
   * Replaces a key with one row under language '**' and type 10, inside a transaction.
   */
  CpWebData setValue(String key, String value) {
    int rc = 0;
    db.beginTransaction();
    try {
      // Deleting first removes every language variant of the key, so only the new '**' row
      // remains.
      db.delete("kvt", "k=?", new String[] {key});
      ContentValues cvs = new ContentValues();
      cvs.put("k", key);
      cvs.put("v", value);
      cvs.put("t",10);
      cvs.put("l","**");
      if (db.insert("kvt",null, cvs) == -1) rc=1;
    } catch (Exception e) {
      Log.d("pritevik",e.toString());
      rc=1;
    }
    // Without setTransactionSuccessful, endTransaction rolls back, undoing the delete when the
    // insert failed.
    if (rc == 0) db.setTransactionSuccessful();
    db.endTransaction();
    // The outcome is carried in the text, "000" or "500", while the code is 200 in both cases.
    return new CpWebData(rc == 0 ? "000" : "500", 0, 200);
  }

  /**
   * Packs args[3], args[4] and args[5] into one key as a<<40 | b<<20 | c; for 2, 1, 3 that is
   * 2199023255552 + 1048576 + 3 = 2199024304131. Each value must stay below 2^20 or it overlaps
   * the next field.
   */
  CpWebData getTile(String[] args) {
    long zyx=(Long.parseLong(args[3]))<<40|(Long.parseLong(args[4]))<<20|(Long.parseLong(args[5]));
    SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT png FROM tiles WHERE zyx=?", new String[]{Long.toString(zyx)});
    CpWebData wd;
    if (cursor.moveToFirst()) {
      byte[] txt = cursor.getBlob(0);
      wd = new CpWebData(txt, 6, 200);
    } else {
      // 1x1 GIF placeholder for missing tiles
      byte txt[] = { (byte)0x47,(byte)0x49,(byte)0x46,(byte)0x38,(byte)0x39,(byte)0x61,(byte)0x01,(byte)0x00,
        (byte)0x01,(byte)0x00,(byte)0x80,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF,(byte)0xFF, (byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x2C,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01, (byte)0x00,
        (byte)0x01,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0x02,(byte)0x44, (byte)0x01,(byte)0x00, (byte)0x3B};
      // A missing tile still answers with code 200, using the placeholder bytes and type 8 instead
      // of 6.
      wd = new CpWebData(txt, 8, 200);
    }
    cursor.close();
    return wd;
  }

  /**
   * Like getTile, but args[3] is already the packed zyx key and is bound as given.
   */
  CpWebData getTileI(String[] args) {
    SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT png FROM tiles WHERE zyx=?", new String[]{args[3]});
    CpWebData wd;
    if (cursor.moveToFirst()) {
      byte[] txt = cursor.getBlob(0);
      wd = new CpWebData(txt, 6, 200);
    } else {
      byte txt[] = { (byte)0x47,(byte)0x49,(byte)0x46,(byte)0x38,(byte)0x39,(byte)0x61,(byte)0x01,(byte)0x00,
        (byte)0x01,(byte)0x00,(byte)0x80,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF,(byte)0xFF, (byte)0x00,
        (byte)0x00,(byte)0x00,(byte)0x2C,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01, (byte)0x00,
        (byte)0x01,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0x02,(byte)0x44, (byte)0x01,(byte)0x00, (byte)0x3B};
      wd = new CpWebData(txt, 8, 200);
    }
    cursor.close();
    return wd;
  }

  /**
   * Creates the kvt key-value table and the log table with their indexes.
   */
  void createTrip() {
    db.beginTransaction();
    try {
      db.execSQL("CREATE TABLE kvt (k TEXT,v TEXT,t INTEGER, l TEXT) ");
      db.execSQL("CREATE INDEX i_kv_lk ON kvt(l,k) ");
      db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, x DOUBLE, y DOUBLE,t INTEGER,v TEXT) ");
      db.execSQL("CREATE INDEX i_log_ts ON log(ts) ");
      db.execSQL("CREATE INDEX i_log_t ON log(t) ");
    } catch (Exception e) {
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Appends "track":[[x,y,ts],...] to sb for log rows of type 1 newer than s, oldest first; the
   * caller supplies the surrounding object.
   */
  void getTrack(StringBuilder sb, String s) {
    SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT x,y,ts FROM log WHERE ts > ? AND t=1 ORDER BY ts", new String[]{s});
    boolean first=false;
    sb.append("\"track\":[");
    while (cursor.moveToNext()) {
      if (first) {
        sb.append(',');
      } else first=true;
      sb.append('[');
      sb.append(cursor.getDouble(0));
      sb.append(',');
      sb.append(cursor.getDouble(1));
      sb.append(',');
      sb.append(cursor.getLong(2));
      sb.append(']');
    }
    sb.append(']');
    cursor.close();
  }

  /**
   * Appends the current position from CpNvApp to log with type 1 when a fix is present and enough
   * distance or time has passed since the last logged point.
   */
  void recordTrack() {
    // Proceeds only when fix is non-zero and above -50, and when logMode is positive.
    if (CpNvApp.fix>-50 && CpNvApp.fix != 0) {
      if (CpNvApp.logMode>0) {
        double dist = CpNvApp.geoDist(CpNvApp.lonX,CpNvApp.latY,CpNvApp.lastLonX,CpNvApp.lastLatY);
        // Either threshold is enough, and a zero threshold disables that test; with logTime 10 and
        // lastLog 100, a loctime of 111 logs because 111 > 110.
        if ((CpNvApp.logDist>0 && dist>CpNvApp.logDist) || (CpNvApp.logTime>0 && CpNvApp.loctime > CpNvApp.logTime + CpNvApp.lastLog )) {
          db.beginTransaction();
          try {
            // The last-logged values are updated before the insert, so a failed insert still
            // restarts both intervals.
            CpNvApp.lastLonX = CpNvApp.lonX;
            CpNvApp.lastLatY = CpNvApp.latY;
            CpNvApp.lastLog  = CpNvApp.loctime;
            // Locale.US keeps '.' as the decimal separator in the SQL; coordinates are rounded to
            // six decimals.
            String sql = String.format(Locale.US, "INSERT INTO log (ts,x,y,t,v) VALUES (%d,%.6f,%.6f,1,'')",CpNvApp.loctime,CpNvApp.lonX,CpNvApp.latY);
            db.execSQL(sql);
          } catch (Exception e) {
            Log.d("pritevik",e.toString());
          }
          db.setTransactionSuccessful();
          db.endTransaction();
        }
      }
    }
  }

  /**
   * Returns nearby names within 5000 units on each axis of the point (args[2], args[3]) as a JSON
   * array of {n,c,x,y} objects.
   */
  CpWebData gazetteer(String[] args) {
    int x= Integer.parseInt(args[2]);
    int y= Integer.parseInt(args[3]);
    // Rows are ordered by rank r descending and then by squared distance d; for point (1000,2000)
    // a row at (1003,2004) has d = 9 + 16 = 25.
    String sql = String.format(Locale.US, "SELECT c,n,(%d-x)*(%d-x)+(%d-y)*(%d-y) AS d,x,y,r FROM gaz WHERE %d < x AND x < %d AND %d < y AND y < %d ORDER BY r DESC, 3", x, x, y, y, x-5000, x+5000, y-5000, y+5000);
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    boolean first=false;
    SQLiteCursor cursor = (SQLiteCursor)db.rawQuery(sql, null);
    // one entry per rank value
    int[] rankSeen = new int[256];
    while (cursor.moveToNext()) {
      // r indexes a 256-slot array, so it must lie between 0 and 255; because rows arrive nearest
      // first within each rank, the nearest row of each rank is the one kept.
      int k = cursor.getInt(5);
      if (rankSeen[k] == 0) {
        if (first) {
          sb.append(',');
        } else {
          first=true;
        }
        // Only name, code and coordinates are emitted; the distance and rank columns are not.
        sb.append(String.format(Locale.US, "{\"n\":%s,\"c\":%s,\"x\":%d,\"y\":%d}", CpWebData.jsonEscape(cursor.getString(1)),CpWebData.jsonEscape(cursor.getString(0)),cursor.getInt(3),cursor.getInt(4)));
        rankSeen[k]=1;
      }
    }
    sb.append(']');
    cursor.close();
    Log.d("gazetteer", sb.toString());
    return new CpWebData(sb, 5, 200);
  }
}
