/*
 * Holds a native pointer and an ownership flag for GDAL wrapper objects. Construction rejects a
 * zero pointer, and delete clears the pointer so that later calls do nothing.
 */
package org.gdal.gdal;

public class MajorObject {
  protected boolean swigCMemOwn;
  
  protected MajorObject(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      throw new RuntimeException();
    } // if (cPtr == 0)
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  } // MajorObject
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // Reached only when the object was built as owner. The flag is cleared first, so a second
        // delete skips this throw and zeroes the pointer.
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      } // if (swigCMemOwn)
      swigCPtr = 0;
    } // if (swigCPtr != 0)
  } // delete
  
  private long swigCPtr;
  Object parentReference;
} // MajorObject
