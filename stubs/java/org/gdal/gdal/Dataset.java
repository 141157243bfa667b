// Stand-in for org.gdal.gdal.Dataset (GDAL's SWIG-generated Java binding, not served), written like the
// project's own org.gdal.gdal files: only the members AndroidGraphicsFactory calls, handing on to gdalJNI.
// The GDAL natives are absent here; the code treats GDAL as optional.
package org.gdal.gdal;

public final class Dataset extends MajorObject {
  private long swigCPtr;

  protected Dataset(long cPtr) {
    super(gdalJNI.Dataset_SWIGUpcast(cPtr), true);
    swigCPtr = cPtr;
  } // Dataset

  @Override
  public final synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gdalJNI.delete_Dataset(swigCPtr);
      } // if (swigCMemOwn)
      swigCPtr = 0;
    } // if (swigCPtr != 0)
    super.delete();
  } // delete

  public Band GetRasterBand(int nBand) {
    long cPtr = gdalJNI.Dataset_GetRasterBand(swigCPtr, this, nBand);
    return (cPtr == 0) ? null : new Band(cPtr);
  } // GetRasterBand

  public int getRasterXSize() {
    return gdalJNI.Dataset_RasterXSize_get(swigCPtr, this);
  } // getRasterXSize

  public int getRasterYSize() {
    return gdalJNI.Dataset_RasterYSize_get(swigCPtr, this);
  } // getRasterYSize

  public int getRasterCount() {
    return gdalJNI.Dataset_RasterCount_get(swigCPtr, this);
  } // getRasterCount
} // Dataset
