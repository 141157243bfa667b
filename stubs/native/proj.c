/* Stand-in for the native library "proj" (PROJ's JNI part), which CCPSActivity loads with
 * System.loadLibrary. org.proj4.PJ in stubs/java hands on to org.locationtech.proj4j, so this
 * library only has to load. */
int proj_stand_in_loaded(void) { return 1; }
