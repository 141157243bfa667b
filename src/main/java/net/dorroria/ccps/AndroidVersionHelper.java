package net.dorroria.ccps;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Calls that changed name between Android versions.
 */
public final class AndroidVersionHelper {

	/**
	 * Sets the view's background; null removes it.
	 */
	public static void setBackgroundDrawable(final View view, final Drawable drawable) {
		view.setBackground(drawable);
	} // setBackgroundDrawable
}
