// Stand-in for org.gdal.gdalconst.gdalconstConstants (GDAL's SWIG-generated Java binding, not served): the
// constants AndroidGraphicsFactory reads, with GDAL's values (GDALAccess and GDALDataType in gdal.h).
package org.gdal.gdalconst;

public interface gdalconstConstants {
  int GA_ReadOnly = 0;
  int GDT_Byte = 1;
  int GDT_UInt16 = 2;
  int GDT_Int16 = 3;
  int GDT_UInt32 = 4;
  int GDT_Int32 = 5;
  int GDT_Float32 = 6;
  int GDT_Float64 = 7;
} // gdalconstConstants
