/*
 * Adapts an android.graphics.Rect to the Rect interface by holding a reference and forwarding each
 * call to it, so changes made through either view show in the other.
 */
package net.dorroria.ccps.graphics;

public final class AndroidRect implements Rect {

	protected android.graphics.Rect rect;

	protected AndroidRect(android.graphics.Rect r) {
		rect = r;
	}

	public final android.graphics.Rect getInnerRect() {
		return rect;
	}

	@Override
	public final void set(int left, int top, int right, int bottom) {
		rect.set(left, top, right, bottom);
	}

	@Override
	public final int width() {
		return rect.width();
	}
	
	@Override
	public final int height() {
		return rect.height();
	}

	@Override
	public final int left() {
		return rect.left;
	}

	@Override
	public final int right() {
		return rect.right;
	}

	@Override
	public final int top() {
		return rect.top;
	}

	@Override
	public final int bottom() {
		return rect.bottom;
	}

	@Override
	public final float exactCenterX() {
		return rect.exactCenterX();
	}

	@Override
	public final boolean contains(int x, int y) {
		return rect.contains(x, y);
	}
	
	/**
	 * Casts other to AndroidRect, so it must be this implementation, and grows this rectangle to
	 * enclose both.
	 */
	@Override
	public final void union(Rect other) {
		rect.union(((AndroidRect)other).rect);
	}

}
