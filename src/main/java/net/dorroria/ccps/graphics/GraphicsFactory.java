/*
 * Gives static entry points for creating and decoding graphics objects, each forwarding to the
 * matching underscore method of the GraphicsFactory instance held in IMPL. A platform subclass
 * implements those abstract methods and must be assigned to IMPL before any static call, since
 * every entry point dereferences it. The static methods add little logic of their own: the double
 * createRectF narrows to float, and the dip conversions multiply by the display density.
 */
package net.dorroria.ccps.graphics;

import java.io.File;

import net.dorroria.ccps.ScriptCallable;

public abstract class GraphicsFactory {

	/**
	 * Shared, mutable and null until assigned; any static call before then throws
	 * NullPointerException.
	 */
	public static GraphicsFactory IMPL = null;

	public static Bitmap decodeSVG(String svgPath) {
		return IMPL._decodeSVG(svgPath);
	}

	public static Bitmap decodeBytes(byte[] data) {
		return IMPL._decodeBytes(data);
	}

	public static Bitmap decodeFile(String path) {
		return IMPL._decodeFile(path);
	}

	/**
	 * Same as decodeFile: both forward to _decodeFile with the path unchanged.
	 */
	public static Bitmap decodeFileAtPath(String path) {
		return IMPL._decodeFile(path);
	}

	public static Raster decodeRaster(byte[] data) {
		return IMPL._decodeRaster(data);
	}

	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth,
			int dstHeight, boolean filter) {
		return IMPL._createScaledBitmap(src, dstWidth, dstHeight, filter);
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width,
			int height, Matrix matrix) {
		return IMPL._createBitmap(source, x, y, width, height, matrix);
	}

	public static Bitmap createBitmap(int width, int height) {
		return IMPL._createBitmap(width, height);
	}

	public static Bitmap createBitmap(int width, int height, int color) {
		return IMPL._createBitmap(width, height, color);
	}

	public static Bitmap loadBitmapFromResource(String name, boolean autoScale) {
		return IMPL._loadBitmapFromResource(name, autoScale);
	}

	// Creation methods
	public static Canvas createCanvas() {
		return IMPL._createCanvas();
	}

	public static Paint createPaint() {
		return IMPL._createPaint();
	}

	public static Rect createRect() {
		return IMPL._createRect();
	}

	public static Rect createRect(int left, int top, int right, int bottom) {
		return IMPL._createRect(left, top, right, bottom);
	}

	public static RectF createRectF() {
		return IMPL._createRectF();
	}

	public static RectF createRectF(float left, float top, float right,
			float bottom) {
		return IMPL._createRectF(left, top, right, bottom);
	}
	
	public static RectF createRectF(double left, double top, double right,
			double bottom) {
		// Each coordinate is narrowed to float, which can lose precision for large or finely
		// fractional values.
		return IMPL._createRectF((float)left, (float)top, (float)right, (float)bottom);
	}

	public static Point createPoint() {
		return IMPL._createPoint();
	}

	public static Point createPoint(int x, int y) {
		return IMPL._createPoint(x, y);
	}

	public static Path createPath() {
		return IMPL._createPath();
	}

	public static Matrix createMatrix() {
		return IMPL._createMatrix();
	}

	/**
	 * The orientation value is passed through unchecked; how it is read is up to the
	 * implementation.
	 */
	public static Bitmap rotateExif(Bitmap b, int orientation) {
		return IMPL._rotateExif(b, orientation);
	}

	public static DisplayMetrics getDisplayMetrics() {
		return IMPL._getDisplayMetrics();
	}
	
	public static int getFingerHeight() {
		return IMPL._getFingerHeight();
	}
	
	/**
	 * Rounds to the nearest whole pixel: at density 1.5, 10 dips give 15, and 3 dips give 4.5,
	 * which rounds to 5.
	 */
	@ScriptCallable
	public static int convertDipsToPixels(int dips) {
		@SuppressWarnings("deprecation")
		float density = IMPL._getDisplayMetrics().density;
		return Math.round(dips*density);
	}
	
	/**
	 * Keeps the fractional result, so at density 1.5, 3 dips give 4.5.
	 */
	public static double convertDipsToPixels(double dips) {
		@SuppressWarnings("deprecation")
		float density = IMPL._getDisplayMetrics().density;
		return dips*density;
	}
	
	/**
	 * Takes a source file as well as the target; what is read from sourceMetadata is left to the
	 * implementation.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String mimeType, File newFile, File sourceMetadata) {
		return IMPL._saveBitmap(bitmap, mimeType, newFile, sourceMetadata);
	}

	// Implementation methods
	protected abstract Bitmap _decodeSVG(String svgPath);

	protected abstract Bitmap _decodeBytes(byte[] data);

	protected abstract Bitmap _decodeFile(String path);

	protected abstract Raster _decodeRaster(byte[] data);

	protected abstract Bitmap _createScaledBitmap(Bitmap src, int dstWidth,
			int dstHeight, boolean filter);

	protected abstract Bitmap _createBitmap(Bitmap source, int x, int y,
			int width, int height, Matrix matrix);

	protected abstract Bitmap _createBitmap(int width, int height, int color);

	protected abstract Bitmap _createBitmap(int width, int height);

	protected abstract Bitmap _loadBitmapFromResource(String name,boolean autoScale);

	protected abstract Canvas _createCanvas();

	protected abstract Paint _createPaint();

	protected abstract Rect _createRect();

	protected abstract Rect _createRect(int left, int top, int right,
			int bottom);

	protected abstract RectF _createRectF();

	protected abstract RectF _createRectF(float left, float top, float right,
			float bottom);

	protected abstract Point _createPoint();

	protected abstract Point _createPoint(int x, int y);

	protected abstract Path _createPath();

	protected abstract Matrix _createMatrix();

	/**
	 * Unlike the other implementation methods this one is public, so callers can reach it on IMPL
	 * directly as well as through rotateExif.
	 */
	public abstract Bitmap _rotateExif(Bitmap b, int orientation);

	protected abstract DisplayMetrics _getDisplayMetrics();
	
	protected abstract int _getFingerHeight();

	protected abstract boolean _saveBitmap(Bitmap bitmap, String mimeType, File newFile, File sourceMetadata);
}
