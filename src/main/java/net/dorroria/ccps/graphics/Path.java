/*
 * Declares a platform-neutral path: build it with moves and lines, then measure its length, sample
 * positions or copy segments.
 */
package net.dorroria.ccps.graphics;

public interface Path {
	public enum FillType {
		EVEN_ODD, INVERSE_EVEN_ODD, INVERSE_WINDING, WINDING
	}

	void moveTo(float x, float y);
	void lineTo(float x, float y);
	void close();

	void incReserve(int extraPtCount);
	void setFillType(FillType type);
	float getLength();
	boolean getPos(float distance, float[] pos);
	boolean getSegment(float startD, float stopD, Path p);
	void computeBounds(RectF rect);

}
