/*
 * Base for overlays that draw the basemap: subclasses give its bounds and supported spatial
 * reference systems, scripts can set a watermark text and link, and it always reports itself as a
 * basemap layer. getCenterPoint checks whether the visible area runs past the basemap bounds and,
 * if so, returns a moved centre that brings the nearer bounds edge back to the viewport edge, or
 * null when nothing needs to move.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

/**
 * <p>
 * A {@link Overlay} that renders the current basemap.
 * </p>
  */
public abstract class BasemapOverlay extends ManageableOverlay {
	
	@Override
	public abstract Envelope getBounds();
	
	public abstract List<SRS> getSupportedSrsList();

	private String watermarkText;

	private String watermarkHyperlink;

	@Override
	public final PointD getCenterPoint(MapView parent) {
		Envelope bounds = getBounds();
		// Without its own bounds the overlay uses the projection bounds of the viewport's SRS; the
		// SRS check below compares the two by reference.
		if (bounds == null) {
			bounds = parent.getViewport().getSrs().getProjectionInfo().bounds;
		}
		MapViewport viewport = parent.getViewport();
		if (bounds != null && viewport.getSrs() == bounds.getSrs()) {
			boolean shift = false;
			PointD center = viewport.getCenter();
			PointD ul = new PointD();
			PointD lr = new PointD();
			viewport.fromPixels(0, 0, ul);
			viewport.fromPixels(parent.getWidth(), parent.getHeight(), lr);
			Envelope mapViewport = new Envelope(bounds.getSrs());
			mapViewport.include(new Point(bounds.getSrs(), ul.x, ul.y));
			mapViewport.include(new Point(bounds.getSrs(), lr.x, lr.y));
			// Both bounds edges lying right of the view edges means the view hangs off the left
			// side, and the smaller offset wins. Example: bounds x 0 to 100 and view -10 to 50
			// give dl = -10 and dr = -50, so the centre moves 10 to the right.
			if (bounds.minX > mapViewport.minX && bounds.maxX > mapViewport.maxX) {
				double dl = mapViewport.minX - bounds.minX;
				double dr = mapViewport.maxX - bounds.maxX;
				if (Math.abs(dl) < Math.abs(dr)) {
					center.x -= dl;
				} else {
					center.x -= dr;
				}
				shift = true;
			} else if (bounds.minX < mapViewport.minX && bounds.maxX < mapViewport.maxX) {
				double dl = bounds.minX - mapViewport.minX;
				double dr = bounds.maxX - mapViewport.maxX;
				if (Math.abs(dl) < Math.abs(dr)) {
					center.x += dl;
				} else {
					center.x += dr;
				}
				shift = true;
			}
			// The same test on the y axis, made independently of any x shift.
			if (bounds.minY > mapViewport.minY && bounds.maxY > mapViewport.maxY) {
				double dt = mapViewport.minY - bounds.minY;
				double db = mapViewport.maxY - bounds.maxY;
				if (Math.abs(dt) < Math.abs(db)) {
					center.y -= dt;
				} else {
					center.y -= db;
				}
				shift = true;
			} else if (bounds.minY < mapViewport.minY && bounds.maxY < mapViewport.maxY) {
				double dt = bounds.minY - mapViewport.minY;
				double db = bounds.maxY - mapViewport.maxY;
				if (Math.abs(dt) < Math.abs(db)) {
					center.y += dt;
				} else {
					center.y += db;
				}
				shift = true;
			}
			if (shift) {
				return center;
			}
		}
		return null;
	}

	@ScriptCallable
	public String getWatermarkText() {
		return this.watermarkText;
	}
	
	@ScriptCallable
	public void setWatermarkText(String text) {
		this.watermarkText = text;
	}
	
	@ScriptCallable
	public String getWatermarkHyperlink() {
		return this.watermarkHyperlink;
	}
	
	@ScriptCallable
	public void setWatermarkHyperlink(String hyperlinkUrl) {
		this.watermarkHyperlink = hyperlinkUrl;
	}

	@ScriptCallable
	@Override
	public boolean isBasemapLayer() {
		return true;
	}

}
