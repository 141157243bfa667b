package net.dorroria.ccps.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Android decoding settings for downloaded and bundled bitmaps.
 */
public final class AndroidBitmapDownloader {
	/**
	 * Fresh options each call: full 32-bit colour, so masks and alpha survive decoding.
	 */
	public static BitmapFactory.Options getBitmapOptions() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}
}
