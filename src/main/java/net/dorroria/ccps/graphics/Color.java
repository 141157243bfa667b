package net.dorroria.ccps.graphics;

/**
 * Platform-neutral colour helpers; colours are ARGB ints as in android.graphics.Color.
 */
public final class Color {

	public static final int BLACK = 0xFF000000;

	private Color() {
	}

	/**
	 * Parses "#rrggbb", "#aarrggbb" or a colour name; throws IllegalArgumentException otherwise.
	 */
	public static int parseColor(String colorString) {
		return android.graphics.Color.parseColor(colorString);
	}

	public static int rgb(int red, int green, int blue) {
		return argb(255, red, green, blue);
	}

	public static int argb(int alpha, int red, int green, int blue) {
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	public static int alpha(int color) {
		return color >>> 24;
	}

	public static int red(int color) {
		return (color >> 16) & 0xFF;
	}

	public static int green(int color) {
		return (color >> 8) & 0xFF;
	}

	public static int blue(int color) {
		return color & 0xFF;
	}

	/**
	 * "#aarrggbb", readable again by parseColor.
	 */
	public static String getHexColorString(int color) {
		return String.format("#%08x", color);
	}
}
