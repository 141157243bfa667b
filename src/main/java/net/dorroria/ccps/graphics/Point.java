/*
 * Declares a mutable integer point with separate and combined setters.
 */
package net.dorroria.ccps.graphics;

public interface Point {

	int getX();
	int getY();
	void setX(int x);
	void setY(int y);
	void set(int x, int y);
}
