/*
 * Draws a directory layer by drawing each child layer's overlay in turn onto one map canvas. On
 * each pass it turns the canvas corners into an EPSG:3857 envelope. It draws only the children
 * whose start scale and bounds fit that envelope, loads a child's overlay on first need and clips
 * the canvas to the child's bounds. Children that don't fit have their loaded overlays cleaned up.
 * Alpha set on this overlay is copied to the children's overlays.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

public final class GeoPackageDirOverlay extends BasemapOverlay implements HasGeoPackageLayer {

	/**
	 * Scratch points reused on every draw pass. Each is overwritten before it is read, except
	 * tlPixelBounds, which is never set and so keeps the value createPoint gave it.
	 */
	private final net.dorroria.ccps.graphics.Point tlPixelBounds = GraphicsFactory.createPoint();
	private final net.dorroria.ccps.graphics.Point brPixelBounds = GraphicsFactory.createPoint();
	private final PointD tlCrsBounds = new PointD();
	private final PointD brCrsBounds = new PointD();
	private final PointD tlCrs = new PointD();
	private final PointD brCrs = new PointD();
	private final net.dorroria.ccps.graphics.Point tlPixel = GraphicsFactory.createPoint();
	private final net.dorroria.ccps.graphics.Point brPixel = GraphicsFactory.createPoint();
	protected GeoPackageDirLayer geoPackageDirLayer;
	
	protected GeoPackageDirOverlay() {}
	
	public GeoPackageDirOverlay(GeoPackageDirLayer geoPackageDirLayer) {
		this.geoPackageDirLayer = geoPackageDirLayer;
	}
	
	@Override
	public final RenderStatus drawCacheable(MapViewCanvas mapViewCanvas, MapViewInvalidator mapViewInvalidator, long mapViewSequence, DeferredFeatureResponse deferredFeatureResponse, boolean finalPass) {
		final MapViewport viewport = mapViewCanvas.mapViewport;
		// Compared below with each child's start scale. A child is drawn only while this value is
		// at or below that start scale.
		final double scale = viewport == null ? 0 : viewport.getDensityAdjustedScale() / 0.00028;
		if (viewport == null) {
			return RenderStatus.NOT_DRAWN;
		}
		final Canvas canvas = mapViewCanvas.canvas;
		brPixelBounds.set(canvas.getWidth(), canvas.getHeight());
		viewport.fromPixels(tlPixelBounds, tlCrsBounds);
		viewport.fromPixels(brPixelBounds, brCrsBounds);
		// Pixel y grows downward while CRS y grows upward, so the bottom-right corner gives minY
		// and the top-left corner gives maxY.
		Envelope mapViewEnv = new Envelope(SRS.EPSG3857, tlCrsBounds.x, brCrsBounds.y, brCrsBounds.x, tlCrsBounds.y);
		RenderStatus renderStatus = RenderStatus.NOT_DRAWN;
		for (GeoPackageLayer geoPackageLayer : geoPackageDirLayer.layers) {
			// The child's bounds taken into EPSG:3857, as the view's are.
			final Envelope gpBounds = geoPackageLayer.getBounds() == null ? null
					: Converter.convert(geoPackageLayer.getBounds(), SRS.EPSG3857).getEnvelope();
			// Example: a child with start scale 50000 is drawn at scale 20000 but not at 80000. A
			// null start scale or null bounds passes its half of the test.
			if ((geoPackageLayer.getStartScale() == null || scale <= geoPackageLayer.getStartScale()) &&
					(gpBounds == null || mapViewEnv.intersects(gpBounds))) {
				if (geoPackageLayer.getOverlay() == null) {
					// The new overlay gets this overlay's alpha here, because setAlphaPercent
					// reaches only children whose overlay was already loaded.
					GeoPackageManager.getInstance().loadGeoPackageLayers(geoPackageLayer.getGeoPackage(), geoPackageLayer.getGeoPackage().getGeoPackageFile(), geoPackageLayer);
					setOverlayValues(geoPackageLayer.getOverlay());
				}
				ManageableOverlay overlay = geoPackageLayer.getOverlay();
				if (gpBounds != null) {
					// The top-left in the CRS is (minX, maxY), mirroring the pixel axis flip
					// above. Both corners are kept within the view, since a whole SRS's bounds
					// (EPSG:4326's +-90 degrees) have no finite Mercator y.
					tlCrs.x = Math.max(gpBounds.minX, mapViewEnv.minX);
					tlCrs.y = Math.min(gpBounds.maxY, mapViewEnv.maxY);
					brCrs.x = Math.min(gpBounds.maxX, mapViewEnv.maxX);
					brCrs.y = Math.max(gpBounds.minY, mapViewEnv.minY);
					viewport.toPixels(tlCrs, tlPixel);
					viewport.toPixels(brCrs, brPixel);
					// This save is paired with the restore after drawing, so one child's clip
					// never limits the next child.
					canvas.save();
					canvas.clipRect(tlPixel.getX(), tlPixel.getY(), brPixel.getX(), brPixel.getY());
				}
				final RenderStatus geoPackageRenderStatus = overlay.drawCacheable(mapViewCanvas, mapViewInvalidator, mapViewSequence, deferredFeatureResponse, finalPass);
				// Once any child reports DRAWN the result stays DRAWN. Otherwise the latest drawn
				// child's status is kept, so NOT_DRAWN, then DRAWN, then NOT_DRAWN yields DRAWN.
				if (!renderStatus.equals(RenderStatus.DRAWN)) {
					renderStatus = geoPackageRenderStatus;
				}
				if (gpBounds != null) {
					canvas.restore();
				}
			} else {
				// A child outside the scale or view has its loaded overlay cleaned up. A child
				// whose overlay was never loaded is left alone.
				final ManageableOverlay layerOverlay = geoPackageLayer.getOverlay();
				if (layerOverlay != null) {
					layerOverlay.cleanup();
				}
			}
		}
		return renderStatus;
	}

	private void setOverlayValues(ManageableOverlay overlay) {
		if (overlay != null) {
			overlay.setAlphaPercent(getAlphaPercent());
		}
	}

	@Override
	@ScriptCallable
	public final void setAlphaPercent(final Integer alphaPercent) {
		super.setAlphaPercent(alphaPercent);
		// Only children whose overlay is already loaded get the value now. The others receive it
		// when drawCacheable loads them.
		for (GeoPackageLayer geoPackageLayer : geoPackageDirLayer.layers) {
			if (geoPackageLayer.getOverlay() != null) {
				setOverlayValues(geoPackageLayer.getOverlay());
			}
		}
	}

	@Override
	public final Envelope getBounds() {
		// A fixed envelope spanning plus and minus 2.00375083427892E7 on both axes in EPSG:3857,
		// regardless of the children's own bounds.
		return new Envelope(SRS.EPSG3857, -2.00375083427892E7, -2.00375083427892E7, 2.00375083427892E7, 2.00375083427892E7);
	}

	@Override
	@ScriptCallable
	public final String getServiceEndpoint() {
		return "GEOPACKAGE";
	}

	@Override
	@ScriptCallable
	public final String getLayerName() {
		return geoPackageDirLayer.identifier;
	}

	@Override
	@ScriptCallable
	public final String getOverlayTitle() {
		return geoPackageDirLayer.getTitle();
	}

	@Override
	@ScriptCallable
	public final List<SRS> getSupportedSrsList() {
		// The LinkedHashSet drops repeated SRS values while keeping the order in which children
		// were first seen. A child whose getSRS returns null, such as a nested dir layer, adds
		// null to the list.
		Set<SRS> srsSet = new LinkedHashSet<>();
		for (GeoPackageLayer gpkgLayer : geoPackageDirLayer.layers) {
			srsSet.add(gpkgLayer.getSRS());
		}
		return new ArrayList<>(srsSet);
	}

	@Override
	public final GeoPackageLayer getGeoPackageLayer() {
		return geoPackageDirLayer;
	}
}
