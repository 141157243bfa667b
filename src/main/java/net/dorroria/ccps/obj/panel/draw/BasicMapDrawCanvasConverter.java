/*
 * Converts drawn geometries to screen pixels, or to the SRS of the displayed map view's viewport,
 * looking up that viewport on every convertToNative call.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;

public class BasicMapDrawCanvasConverter extends DrawCanvasConverter {

	@Override
	public final Geometry convertToNative(Geometry geom) {
		return Converter.convert(geom,
				MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().getSrs());
	}

	@Override
	public final Geometry convertToScreen(Geometry nativeGeom) {
		return Converter.convert(nativeGeom, SRS.SCREEN_PIXELS);
	}

}
