/*
 * Reads all band values of one pixel, as int or float.
 */
package net.dorroria.ccps.graphics;

public interface Raster {
	public int[] getIntPixel(int x, int y);
	public float[] getFloatPixel(int x, int y);
}
