/*
 * Declares the native methods of the gdaljni library and loads that library once, when the class
 * initialises. Methods acting on a wrapped object take its raw pointer followed by the Java
 * wrapper itself. The ReadRaster variants differ only in the element type of the destination
 * array. The available flag records whether loading succeeded.
 */
package org.gdal.gdal;

public class gdalJNI {
  private static boolean available = false;
  
  static {
    try {
      // If the library is missing, the error is caught and printed instead of failing class
      // initialisation; any native method called afterwards throws UnsatisfiedLinkError.
      System.loadLibrary("gdaljni");
      available = true;
      // Thread support is checked only after a successful load, and its absence only prints a
      // warning.
      if (HasThreadSupport() == 0) {
        System.err.println("WARNING : GDAL should be compiled with thread support for safe "
            + "execution in Java.");
      } // if (HasThreadSupport() == 0)
    } catch (UnsatisfiedLinkError e) {
      available = false;
      System.err.println("Native library load failed.");
      System.err.println(e);
    } // catch (java.lang.UnsatisfiedLinkError e)
  } // static
  
  public final static native int HasThreadSupport();

  public final static native int Band_ReadRaster__SWIG_11(long jarg1, Band jarg1_, int jarg2,
      int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, float[] jarg9);

  public final static native int Band_ReadRaster__SWIG_14(long jarg1, Band jarg1_, int jarg2,
      int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, double[] jarg9);

  public final static native int Band_ReadRaster__SWIG_2(long jarg1, Band jarg1_, int jarg2,
      int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, byte jbarray9[]);

  public final static native int Band_ReadRaster__SWIG_8(long jarg1, Band jarg1_, int jarg2,
      int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int[] jarg9);

  /**
   * Turns a band pointer into the pointer that Band passes to the MajorObject constructor.
   */
  public final static native long Band_SWIGUpcast(long jarg1);

  public final static native long Dataset_GetRasterBand(long jarg1, Dataset jarg1_, int jarg2);

  public final static native void delete_Dataset(long jarg1);

  public final static native void FileFromMemBuffer(String jarg1, byte jbarray2[]);
  public final static native int Unlink(String jarg1);
  public final static native long Open__SWIG_0(String jarg1, int jarg2);
  public final static native void AllRegister();
  public final static native int Dataset_RasterCount_get(long jarg1, Dataset jarg1_);
  public final static native int Dataset_RasterXSize_get(long jarg1, Dataset jarg1_);
  public final static native int Dataset_RasterYSize_get(long jarg1, Dataset jarg1_);
  public final static native long Dataset_SWIGUpcast(long jarg1);
  public final static native int Band_DataType_get(long jarg1, Band jarg1_);

} // gdalJNI
