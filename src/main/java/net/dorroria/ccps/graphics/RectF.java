/*
 * Declares a float rectangle with edge accessors and intersection.
 */
package net.dorroria.ccps.graphics;

public interface RectF {

	float left();
	float right();
	float top();
	float bottom();

	boolean intersect(RectF r);
}
