/*
 * A Screen used as one entry in a TabbedScreen's tab list, carrying a default-tab flag and an icon
 * image.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.obj.image.Image;

public final class Tab extends Screen {
	/**
	 * Boxed, so it may be null when never set.
	 */
	private Boolean isDefault;
	private Image image;
	public Tab() {
		// Runs after superclass construction, so a tab starts with no back-button callback.
		backButtonAction = null;
	}
	public final void setIsDefault(final Boolean isDefault) {
		this.isDefault = isDefault;
	}
	public final Boolean getIsDefault() {
		return isDefault;
	}
	public final Image getImage() {
		return image;
	}
	public final void setImage(final Image image) {
		this.image = image;
	}
}
