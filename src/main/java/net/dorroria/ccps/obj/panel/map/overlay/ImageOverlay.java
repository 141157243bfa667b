/*
 * Draws one bitmap onto the map, stretched between the viewport pixel positions of the bitmap's
 * own corners in the image-pixel reference system. It draws only when the viewport uses the
 * overlay's SRS; in any other SRS nothing is drawn. The paint, points and rectangles are created
 * once and overwritten on every draw.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

public final class ImageOverlay extends BasemapOverlay {
	private final SRS srs;
	private final Bitmap bitmap;
	private final Paint paint;
	private final Point tlPixel;
	private final Point brPixel;
	/**
	 * Source rectangle covering the whole bitmap, (0,0) to (width,height).
	 */
	private final Rect srcRect;
	private final PointD tlCrs;
	/**
	 * Bitmap corners as CRS coordinates: (0,0) and (width,height), the image's own pixel grid.
	 */
	private final PointD brCrs;
	private final Rect dstRect;

	public ImageOverlay(Bitmap bitmap, SRS srs) {
		this.srs = srs;
		this.bitmap = bitmap;
		this.paint = GraphicsFactory.createPaint();
		this.paint.setDither(false);
		this.paint.setAntiAlias(false);
		this.tlPixel = GraphicsFactory.createPoint();
		this.brPixel = GraphicsFactory.createPoint();
		this.srcRect = GraphicsFactory.createRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		this.tlCrs = new PointD(0, 0);
		this.brCrs = new PointD(bitmap.getWidth(), bitmap.getHeight());
		this.dstRect = GraphicsFactory.createRect();
	}

	@Override
	public final RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator,
			long drawOnDownID, DeferredFeatureResponse deferred, boolean synchronousDraw) {
		MapViewport vp = canvas.mapViewport;
		// When the SRS differs the method still returns DRAWN, so the caller treats the overlay as
		// done.
		if (this.srs.equals(vp.getSrs())) {
			vp.toPixels(this.tlCrs, this.tlPixel);
			vp.toPixels(this.brCrs, this.brPixel);
			// For a 200x100 bitmap at identity scale, dstRect becomes (0,0,200,100); zoom or pan
			// changes only the projected corners.
			this.dstRect.set(this.tlPixel.getX(), this.tlPixel.getY(), this.brPixel.getX(), this.brPixel.getY());
			canvas.canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
		}
		return RenderStatus.DRAWN;
	}

	@Override
	public final Envelope getBounds() {
		// The bounds are expressed in SRS.IMAGE_PIXELS, matching getSupportedSrsList.
		return new Envelope(SRS.IMAGE_PIXELS, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
	}
	@Override
	public final List<SRS> getSupportedSrsList() {
		return Arrays.asList(SRS.IMAGE_PIXELS);
	}
}
