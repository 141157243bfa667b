/*
 * Declares platform-neutral drawing onto a target Bitmap given through setBitmap, with transforms,
 * clipping, save and restore calls, and text measurement using a Paint.
 */
package net.dorroria.ccps.graphics;

public interface Canvas {
	void setBitmap(Bitmap bitmap);

	void clear();

	void drawLine(float x0, float y0, float x1, float y1, Paint paint);
	void drawCircle(float centerX, float centerY, float radius, Paint paint);
	void drawRect(float left, float top, float right, float bottom, Paint paint);
	void drawRect(Rect rect, Paint paint);

	void drawPath(Path path, Paint paint);
	void drawTextOnPath(String text, Path path, Paint paint);

	void drawBitmap(Bitmap bitmap, Matrix m, Paint paint);
	void drawBitmap(Bitmap bitmap, float left, float top);
	void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint);
	void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint);

	void drawText(String text, float x, float y, Paint paint);
	/**
	 * Places text inside bounds using one Align for each axis, horizontal and vertical.
	 */
	void drawText(String text, RectF bounds, Paint.Align horizontal, Paint.Align vertical, Paint paint);

	void translate(float dx, float dy);
	void rotate(float degrees);

	void save();
	void restore();

	/**
	 * Writes the clip bounds into the caller's Rect rather than returning a new one.
	 */
	boolean getClipBounds(Rect bounds);

	int getWidth();
	int getHeight();

	// text measurement
	public int getTextHeight(String text, int maxWidth, Paint paint);

    public float measureText(String text, Paint paint);
    
    /**
     * Also fills a caller-supplied Rect.
     */
    public void getTextBounds(String text, Rect bounds, Paint paint);

	boolean clipRect(float left, float top, float right, float bottom);
	boolean clipPath(Path path);
}
