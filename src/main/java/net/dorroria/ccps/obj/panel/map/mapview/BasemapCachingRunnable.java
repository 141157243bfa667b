/*
 * Caching task whose draw step renders only the map view's basemap through the shared scheduling
 * in CachingRunnable, reporting NOT_DRAWN when there is none.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

final class BasemapCachingRunnable extends CachingRunnable {
	
	public BasemapCachingRunnable(MapView parent) {
		super(parent);
	}
	
	@Override
	public final RenderStatus draw(MapViewCanvas mapViewCanvas, MapView parent, long currentTimeMillis) {
		RenderStatus status = RenderStatus.NOT_DRAWN;
		if (parent.getBasemap() != null) {
			status = scheduleDrawCacheable(parent.getBasemap(), mapViewCanvas, parent, currentTimeMillis, null);
		}
		return status;
	}

}
