/* Stand-in for the native library "sqliteX" (the SQLite Android bindings' JNI part), which
 * CCPSActivity loads with System.loadLibrary. The bindings' Java side is the stand-in in
 * stubs/java/org/sqlite/database, which hands on to org.xerial:sqlite-jdbc, so this library
 * only has to load. */
int sqlitex_stand_in_loaded(void) { return 1; }
