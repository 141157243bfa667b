/*
 * Extends Android's Path to implement the package Path interface. A single lazily created
 * PathMeasure answers the length, position and segment queries, so a path should be fully built
 * before the first of these calls.
 */
package net.dorroria.ccps.graphics;

public final class AndroidPath extends android.graphics.Path implements net.dorroria.ccps.graphics.Path {
	private android.graphics.PathMeasure pathMeasure;

	protected AndroidPath() {
	}

	@Override
	public final void computeBounds(final net.dorroria.ccps.graphics.RectF rect) {
		// The rect must be an AndroidRectF; false asks for fast rather than exact bounds.
		super.computeBounds((AndroidRectF)rect, false);
	}

	@Override
	public final float getLength() {
		return this.getPathMeasure().getLength();
	}

	@Override
	public final boolean getPos(float distance, float[] pos) {
		// Only the position is filled; the tangent argument is null.
		return this.getPathMeasure().getPosTan(distance, pos, null);
	}

	@Override
	public final boolean getSegment(float startD, float stopD,
			net.dorroria.ccps.graphics.Path dst) {
		// dst must be an AndroidPath; the extracted segment starts with a move to its first point.
		return this.getPathMeasure().getSegment(startD, stopD, (AndroidPath)dst, true);
	}
	
	private android.graphics.PathMeasure getPathMeasure() {
		if (this.pathMeasure == null) {
			// Created once from this path with open contours left unclosed, then reused for every
			// query.
			this.pathMeasure = new android.graphics.PathMeasure(this, false);
		}
		return this.pathMeasure;
	}
	
	@Override
	public final void setFillType(net.dorroria.ccps.graphics.Path.FillType fillType) {
		super.setFillType(android.graphics.Path.FillType.valueOf(fillType.name()));
	}
}
