/* Stand-in for the native library of the SQLite Android bindings: empty, so that
 * System.loadLibrary("sqliteX") succeeds; the Java classes hand on to the framework's SQLite. */
