/*
 * Wraps a native raster band pointer. The parent receives the upcast pointer without ownership,
 * while this class keeps the band pointer in its own field; delete clears this field before the
 * parent's.
 */
package org.gdal.gdal;

public final class Band extends MajorObject {
  protected Band(long cPtr) {
    super(gdalJNI.Band_SWIGUpcast(cPtr), false);
    swigCPtr = cPtr;
  } // Band
  
  @Override
  public final synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      } // if (swigCMemOwn)
      swigCPtr = 0;
    } // if (swigCPtr != 0)
    super.delete();
  } // delete
  
  public long swigCPtr;
} // Band
