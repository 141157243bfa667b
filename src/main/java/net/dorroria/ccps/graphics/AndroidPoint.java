package net.dorroria.ccps.graphics;

/**
 * Extends android.graphics.Point, so x and y are the inherited public fields.
 */
public final class AndroidPoint extends android.graphics.Point implements Point {

	protected AndroidPoint() {
		super();
	}

	protected AndroidPoint(int x, int y) {
		super(x, y);
	}

	@Override
	public final int getX() {
		return x;
	}

	@Override
	public final int getY() {
		return y;
	}

	@Override
	public final void setX(int x) {
		this.x = x;
	}

	@Override
	public final void setY(int y) {
		this.y = y;
	}
}
