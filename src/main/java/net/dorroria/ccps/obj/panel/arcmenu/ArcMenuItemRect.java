/*
 * Hit-test record for one shown item: its final on-screen rectangle, its platform icon handle, and
 * whether the finger is over it.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

import net.dorroria.ccps.graphics.Rect;

final class ArcMenuItemRect {
	Rect bounds;
	Object imgView;
	ArcMenuItem arcMenuItem;
	boolean selected = false;

	public ArcMenuItemRect(Rect bounds, Object imgView,
			ArcMenuItem arcMenuItem) {
		this.bounds = bounds;
		this.imgView = imgView;
		this.arcMenuItem = arcMenuItem;
	}
}
