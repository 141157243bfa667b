/*
 * Declares platform-neutral bitmap operations, including compression to JPEG or PNG into a
 * caller's stream.
 */
package net.dorroria.ccps.graphics;

import java.io.OutputStream;

public interface Bitmap {

	public enum Format {
		JPEG, PNG
	}

	boolean compress(Format format, int quality, OutputStream out);

	void recycle();
	void setPixels(int[] pixels);
	void eraseColor();
	void makeMutable();

	int getWidth();
	int getHeight();

	Bitmap getHighlightedBitmap();
}
