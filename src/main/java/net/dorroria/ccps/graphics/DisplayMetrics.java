package net.dorroria.ccps.graphics;

/**
 * Screen metrics, copied from the platform by GraphicsFactory.getDisplayMetrics.
 */
public final class DisplayMetrics {

	public float density;
	public int densityDpi;
	public int heightPixels;
	public float scaledDensity;
	public int widthPixels;
	public float xdpi;
	public float ydpi;
}
