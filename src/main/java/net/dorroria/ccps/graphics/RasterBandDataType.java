/*
 * Lists sample types; AndroidRaster starts at Unknown and rejects it when constructing.
 */
package net.dorroria.ccps.graphics;

public enum RasterBandDataType {
	Unknown, Byte, Float32, Float64, Int32, Int16, UInt16, UInt32,
}
