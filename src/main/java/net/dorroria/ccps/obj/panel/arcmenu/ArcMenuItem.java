/*
 * Menu item that also carries a hover image, shown while a finger is over it, and the screen point
 * of the long press that opened the menu.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Item used in an ArcMenu
 * 
 */
public abstract class ArcMenuItem extends MenuItem {
	/**
	 * Set by ArcMenuPanel on each long press; null before the menu is first opened.
	 */
	Point touchPoint;
	Image hoverImage;

	public final void setHoverImage(Image hoverImage) {
		this.hoverImage = hoverImage;
	}
	
	@ScriptCallable
	public Point getTouchPoint() {
		return touchPoint;
	}
}
