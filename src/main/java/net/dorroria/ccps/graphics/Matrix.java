/*
 * Declares a platform-neutral 2D transform: set rotation or scale, chain post-operations, and map
 * points in place.
 */
package net.dorroria.ccps.graphics;

public interface Matrix {

	void setRotate(float deg);
	void setScale(float sx, float sy);

	boolean setQuadToQuad(float[] src, float[] dst);
	boolean postTranslate(float dx, float dy);
	boolean postRotate(float degrees, float px, float py);
	boolean postScale(float sx, float sy);

	void mapPoints(float[] pts);

}
