/*
 * Wraps an Android Canvas behind the library Canvas interface. Each argument (paint, path, rect,
 * matrix, bitmap) is cast to its Android-specific class, so only those implementations can be
 * passed. Most methods delegate directly to the platform. drawText into a rectangle builds a
 * StaticLayout to wrap and align text inside an inset, clipped area. It brackets its translations
 * and clip with save and restore so the caller's canvas state is left unchanged.
 */
package net.dorroria.ccps.graphics;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * <p>Specific implementation of graphics for the Android platform.</p>
 * 
 * <p>This is an Android-specific implementation of {@link Canvas}.</p>
 */
public final class AndroidCanvas implements Canvas {

	private android.graphics.Canvas canvas;

	public AndroidCanvas(android.graphics.Canvas c) {
		canvas = c;
	}
	
	@Override
	public final boolean clipPath(Path path) {
		return canvas.clipPath((AndroidPath)path);
	}

	@Override
	public final boolean clipRect(float left, float top, float right, float bottom) {
		return canvas.clipRect(left, top, right, bottom);
	}

	@Override
	public final void clear() {
		// A CLEAR transfer mode makes drawPaint set every pixel inside the current clip to fully
		// transparent.
		AndroidPaint p = new AndroidPaint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(p);
	}
	
	@Override
	public final void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
		// Null src or dst is passed through as null. Android then uses the whole bitmap as the
		// source.
		canvas.drawBitmap(((AndroidBitmap)bitmap).getInnerBitmap(), 
				(src != null) ? ((AndroidRect)src).rect : null, 
				(dst != null) ? ((AndroidRect)dst).rect : null, 
				(AndroidPaint)paint);
	}

	@Override
	public final void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		canvas.drawBitmap(((AndroidBitmap)bitmap).getInnerBitmap(), 
				(src != null) ? ((AndroidRect)src).rect : null, 
				(AndroidRectF)dst, 
				(AndroidPaint)paint);
	}

	@Override
	public final void drawBitmap(Bitmap bitmap, float left, float top) {
		// A null paint draws with default settings.
		canvas.drawBitmap(((AndroidBitmap)bitmap).getInnerBitmap(), left, top, null);
	}

	@Override
	public final void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		canvas.drawBitmap(((AndroidBitmap)bitmap).getInnerBitmap(), (AndroidMatrix)matrix, (AndroidPaint)paint);
	}

	@Override
	public final void drawCircle(float cx, float cy, float radius, Paint paint) {
		canvas.drawCircle(cx, cy, radius, (AndroidPaint)paint);
	}

	@Override
	public final void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		canvas.drawLine(startX, startY, stopX, stopY, (AndroidPaint)paint);
	}

	@Override
	public final void drawPath(Path path, Paint paint) {
		canvas.drawPath((AndroidPath)path, (AndroidPaint)paint);
	}

	@Override
	public final void drawRect(float left, float top, float right, float bottom, Paint paint) {
		canvas.drawRect(left, top, right, bottom, (AndroidPaint)paint);
	}

	@Override
	public final void drawRect(Rect rect, Paint paint) {
		canvas.drawRect(((AndroidRect)rect).getInnerRect(), (AndroidPaint)paint);
	}

	@Override
	public final void drawText(String text, float x, float y, Paint paint) {
		canvas.drawText(text, x, y, (AndroidPaint)paint);
	}
	
	@Override
	public final void drawText(String text, RectF rectF, Paint.Align hAlign, Paint.Align vAlign, Paint paint) {
		// Paired with the restore at the end, which every path reaches, including when nothing is
		// drawn.
		canvas.save();

		AndroidPaint curPaint = (AndroidPaint) paint;
		// The inset comes from the stroke width, with a minimum of 1 before conversion, so a
		// stroke of 0 gives a margin of 1.
		float textMargin = curPaint.getStrokeWidth();
		if (textMargin <= 0.0f) {
			textMargin = 1.0f;
		}
		textMargin = (float) GraphicsFactory.convertDipsToPixels(textMargin);
		// The origin moves to the inset corner, and the clip at 568 spans the rectangle minus the
		// margin on both sides. For example, a width of 100 with a margin of 2 leaves 96.
		canvas.translate(rectF.left() + textMargin, rectF.top() + textMargin);

		canvas.clipRect(new android.graphics.RectF(0.0f, 0.0f, rectF.right() - rectF.left() - textMargin * 2, rectF.bottom() - rectF.top() - textMargin * 2));

		StaticLayout layout = null;

		// LEFT and any other value fall through to ALIGN_NORMAL, and RIGHT maps to ALIGN_OPPOSITE.
		Layout.Alignment hAlignment = Layout.Alignment.ALIGN_NORMAL;
		if (hAlign == Paint.Align.CENTER) {
			hAlignment = Layout.Alignment.ALIGN_CENTER;
		} else if (hAlign == Paint.Align.RIGHT) {
			hAlignment = Layout.Alignment.ALIGN_OPPOSITE;
		}

		TextPaint textPaint = new TextPaint(curPaint);

		int width = Math.round(rectF.right() - rectF.left() - textMargin * 2);
		// If the margins leave no positive width, nothing is drawn.
		if (width > 0){
			layout = new StaticLayout(text, textPaint, width, hAlignment, 1.0f, 0.0f, false);

			if (vAlign == Paint.Align.CENTER) {
				// The inner height is halved with integer division, then half the layout height is
				// subtracted. For example, an inner height of 100 and a layout of 30 gives 50 - 15
				// = 35. Text is also shifted 1 pixel right.
				canvas.translate(1, (int) (rectF.bottom() - rectF.top() - textMargin * 2) / 2 - layout.getHeight() / 2);
				layout.draw(canvas);
			} else if (vAlign == Paint.Align.BOTTOM) {
				// Bottom alignment puts the layout's bottom at the inner bottom, so with the same
				// numbers it moves down 100 - 30 = 70.
				canvas.translate(1, (int) (rectF.bottom() - rectF.top() - textMargin * 2) - layout.getHeight());
				layout.draw(canvas);
			} else {
				// TOP and any other value draw at the inset origin.
				layout.draw(canvas);
			}
		}

		canvas.restore();
	}
	
	@Override
	public final void drawTextOnPath(String text, Path path, Paint paint) {
		AndroidPaint curPaint = (AndroidPaint) paint;
		android.graphics.Paint.FontMetrics fontMetrics = new android.graphics.Paint.FontMetrics();
		curPaint.getFontMetrics(fontMetrics);
		// Ascent is negative, so an ascent of -20 and a descent of 5 give 7.5. This moves the
		// baseline below the path and centres the glyphs on it.
		float offsetY = -(fontMetrics.ascent + fontMetrics.descent) / 2;

		canvas.drawTextOnPath(text, (AndroidPath)path, 0, offsetY, curPaint);
	}
	
	@Override
	public final int getTextHeight(String text, int textWidth, Paint paint) {
		AndroidPaint curPaint = (AndroidPaint) paint;
		// Uses the same layout settings as drawText, so a caller passing the inset width gets the
		// height drawText would render.
		StaticLayout staticLayout = new StaticLayout(text, new TextPaint(curPaint), textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, 
		        false);
		return staticLayout.getHeight();
	}
	
	@Override
	public final int getWidth() {
		return canvas.getWidth();
	}
	
	@Override
	public final int getHeight() {
		return canvas.getHeight();
	}
	
	@Override
	public final boolean getClipBounds(Rect bounds) {
		// Fills the given rect's inner rectangle in place. Android returns false when the clip is
		// empty.
		return canvas.getClipBounds(((AndroidRect)bounds).getInnerRect());
	}
	
	@Override
	public final void getTextBounds(String text, Rect bounds, Paint paint) {
		((AndroidPaint)paint).getTextBounds(text, 0, text.length(), ((AndroidRect)bounds).getInnerRect());
	}
	
	@Override
	public final float measureText(String text, Paint paint) {
		return ((AndroidPaint)paint).measureText(text);
	}
	
	@Override
	public final void restore() {
		canvas.restore();
	}
	
	@Override
	public final void rotate(float degrees) {
		canvas.rotate(degrees);
	}

	@Override
	public final void save() {
		canvas.save();
	}
	
	@Override
	public final void setBitmap(Bitmap bitmap) {
		canvas.setBitmap(((AndroidBitmap)bitmap).getInnerBitmap());
	}
	
	@Override
	public final void translate(float dx, float dy) {
		canvas.translate(dx, dy);
	}
}
