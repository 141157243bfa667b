/*
 * Declares a mutable integer rectangle with size, edge, center, containment and union queries.
 */
package net.dorroria.ccps.graphics;

public interface Rect {
	void set(int left, int top, int right, int bottom);

	int width();
	int height();

	int left();
	int right();
	int top();
	int bottom();

	float exactCenterX();
	boolean contains(int x, int y);
	void union(Rect rect);
}
