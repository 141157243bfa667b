/*
 * Declares platform-neutral drawing style settings such as stroke, color, alpha, text size,
 * shadow, shader and dash pattern.
 */
package net.dorroria.ccps.graphics;

public interface Paint {
	public enum Style {
		FILL, FILL_AND_STROKE, STROKE
	}

	public enum Cap {
		BUTT, ROUND, SQUARE
	}

	public enum Join {
		BEVEL, MITER, ROUND
	}

	/**
	 * Mixes horizontal and vertical values, since Canvas.drawText takes one Align for each axis.
	 */
	public enum Align {
		CENTER, LEFT, RIGHT, TOP, BOTTOM
	}

	void reset();
	float getStrokeWidth();
	void setStrokeWidth(float width);

	void setStrokeJoin(Join join);
	void setStrokeCap(Cap cap);
	void setDither(boolean dither);
	void setAntiAlias(boolean aa);
	void setAlpha(int alpha);
	int getAlpha();
	void setColor(int color);
	void setStyle(Style style);
	void setTextSize(float size);
	float getTextSize();
    void setFontFamily(String family);
	void setShadowLayer(float radius, float dx, float dy, int color);
	/**
	 * The tile_mode parameter is a boxed Integer, so callers may pass null.
	 */
	void setBitmapShader(Bitmap bitmap, Integer tile_mode);

	void setFilterBitmap(boolean filter);
	void setDashPattern(float[] intervals);
}
