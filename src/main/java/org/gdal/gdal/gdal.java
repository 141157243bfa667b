/*
 * Static entry points that pass a path to the native library: Open wraps a nonzero dataset
 * pointer, and Unlink returns the native status.
 */
package org.gdal.gdal;

public final class gdal {

  //==============================================================================
  // Open
  //------------------------------------------------------------------------------
  public static Dataset Open(String utf8_path, int eAccess) {
    long cPtr = gdalJNI.Open__SWIG_0(utf8_path, eAccess);
    // A zero pointer from the native open is returned as null instead of a Dataset.
    return (cPtr == 0) ? null : new Dataset(cPtr);
  } // Open

  public static int Unlink(String utf8_path) {
    return gdalJNI.Unlink(utf8_path);
  } // Unlink

} // gdal
