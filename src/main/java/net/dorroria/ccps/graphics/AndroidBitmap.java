/*
 * Wraps an Android bitmap behind the library Bitmap interface, delegating size, compression, pixel
 * writes and recycling. makeMutable replaces the wrapped object, so a bitmap fetched earlier
 * through getInnerBitmap then differs from the current one. Equality and hashing go by the
 * identity of the wrapped bitmap.
 */
package net.dorroria.ccps.graphics;

import java.io.OutputStream;

/**
 * <p>Specific implementation of graphics for the Android platform.</p>
 * 
 * <p>This is an Android-specific implementation of {@link Bitmap}.</p>
 */
public final class AndroidBitmap implements Bitmap {

	protected android.graphics.Bitmap bitmap;
	
	public AndroidBitmap(android.graphics.Bitmap bm) {
		bitmap = bm;
	}

	@Override
	public final void eraseColor() {
		bitmap.eraseColor(android.graphics.Color.TRANSPARENT);  /* transparent */
	}
	
	//TODO: Check Android function for not having to go through copy.  If not, consider removing altogether.
	@Override
	public final void makeMutable() {
		// The field now points to a mutable copy. The previous bitmap is not recycled here.
		bitmap = bitmap.copy(bitmap.getConfig(), true);
	}
	
	@Override
	public final boolean compress(Format format, int quality, OutputStream stream) {
		android.graphics.Bitmap.CompressFormat realFormat;
		
		// Only JPEG and PNG are mapped. Any other Format returns false without writing to the
		// stream.
		switch (format) {
		case JPEG:
			realFormat = android.graphics.Bitmap.CompressFormat.JPEG;
			break;
			
		case PNG:
			realFormat = android.graphics.Bitmap.CompressFormat.PNG;
			break;
			
		default:
			return false;
		}
		
		return bitmap.compress(realFormat, quality, stream);
	}
	
	@Override
	public final int getWidth() {
		return bitmap.getWidth();
	}
	
	@Override
	public final int getHeight() {
		return bitmap.getHeight();
	}
	
	@Override
	public final void recycle() {
		bitmap.recycle();
	}
	
	public final android.graphics.Bitmap getInnerBitmap() {
		return bitmap;
	}
	
	@Override
	public final void setPixels(int[] pixels) {
		// Pixels are read row by row with a stride equal to the width, covering the whole bitmap,
		// so a 4x3 bitmap needs at least 12 entries.
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}
	
	@Override
	public final Bitmap getHighlightedBitmap() {
		// A mutable copy lets setPixel work and leaves the source unchanged.
		AndroidBitmap highlightedBitmap = new AndroidBitmap(bitmap.copy(bitmap.getConfig(), true));

		// Invert the color channels of every pixel, keeping alpha.
		for (int i = 0; i < bitmap.getWidth(); i++) {
			for (int j = 0; j < bitmap.getHeight(); j++) {
				int color = bitmap.getPixel(i, j);
				// Each colour channel is flipped, so a value of 200 becomes 55.
				highlightedBitmap.bitmap.setPixel(i, j, Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color)));
			}
		}
		
		return highlightedBitmap;
	}
	
	@Override
	public final boolean equals(Object obj) {
		// Matches either another wrapper or the raw platform bitmap itself, both by reference.
		if (obj == null) {
			return false;
		} else if (obj instanceof android.graphics.Bitmap) {
			return bitmap == obj;
		} else if (obj instanceof AndroidBitmap) {
			return ((AndroidBitmap)obj).bitmap == this.bitmap;
		} else {
			return obj == this;
		}
	}

	@Override
	public final int hashCode() {
		// Wrappers around the same bitmap hash alike. The hash changes after makeMutable.
		return System.identityHashCode(bitmap);
	}
}
