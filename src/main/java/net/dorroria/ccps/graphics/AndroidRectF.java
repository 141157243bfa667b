/*
 * Makes android.graphics.RectF itself implement RectF, so the accessors return the inherited
 * public coordinate fields.
 */
package net.dorroria.ccps.graphics;

public final class AndroidRectF extends android.graphics.RectF implements RectF {

	protected AndroidRectF() {
		super();
	}

	protected AndroidRectF(float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
	}

	@Override
	public final float left() {
		return left;
	}

	@Override
	public final float right() {
		return right;
	}

	@Override
	public final float top() {
		return top;
	}

	@Override
	public final float bottom() {
		return bottom;
	}

	/**
	 * The argument must be an AndroidRectF; when the two overlap, this rectangle shrinks to the
	 * overlap and true is returned.
	 */
	@Override
	public final boolean intersect(RectF r) {
		return super.intersect((AndroidRectF) r);
	}

}
