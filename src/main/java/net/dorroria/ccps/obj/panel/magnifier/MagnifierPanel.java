/*
 * Holds the state shared by magnifier panels: the ids of the widgets to magnify and whether
 * magnifying is on.
 */
package net.dorroria.ccps.obj.panel.magnifier;

import java.util.Set;

import net.dorroria.ccps.obj.panel.Panel;

public abstract class MagnifierPanel extends Panel {
	protected Set<String> zoomableWidgetIds = null;
	protected boolean enabled = false;

	public final void setZoomableWidgetIds(Set<String> zoomableWidgetIds) {
		this.zoomableWidgetIds = zoomableWidgetIds;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
