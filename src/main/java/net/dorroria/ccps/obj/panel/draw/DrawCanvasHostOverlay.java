/*
 * Keeps the finished draw canvas features in a list and serves them to the map's feature overlay
 * for rendering. The constructor registers the overlay as host of a draw canvas. Features handed
 * over are converted into the SRS of the displayed map view's viewport before they are stored, and
 * each change invalidates the overlay so that it redraws. The list is also its own lock: every
 * access here synchronizes on it, and fetchFeatures returns a copy.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

public final class DrawCanvasHostOverlay extends FeaturesOverlay<DrawCanvasFeature> implements DrawCanvasHost {

    /**
     * Also the monitor for every access; code using the list from getDrawCanvasFeatures should
     * synchronize on it too.
     */
    private List<DrawCanvasFeature> features;

    /**
     * Registers this overlay as the host of the given draw canvas.
     *
     * @param drawCanvas the draw canvas
     */
    public DrawCanvasHostOverlay(DrawCanvas drawCanvas) {
        drawCanvas.setDrawCanvasHost(this);
        features = new LinkedList<>();
    }

    /**
     * The viewport and cache flags are not used; every stored feature is returned.
     */
    @Override
    public final Collection<DrawCanvasFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable) {
        // Return a copy so callers can iterate without holding the lock
        Collection<DrawCanvasFeature> clonedFeatures = new LinkedList<>();

        synchronized(features) {
            clonedFeatures.addAll(features);
        }

        return clonedFeatures;
    }

    @Override
    public final boolean clipFeaturesAtMapBounds() {
        return true;
    }

    @Override
    public final void addDrawCanvasFeature(DrawCanvasFeature feature) {
        // Conversion runs before the lock is taken. It needs a feature with a buffered geometry
        // and a displayed map panel with a current map view.
        convertFeatureGeometry(feature);
        synchronized(features) {
            features.add(feature);
        }
        invalidateOverlay();
    }

    @Override
    public final void editDrawCanvasFeature(DrawCanvasFeature activeFeature) {
        // Editing and cancelling both store the feature again, converted like a new one.
        addDrawCanvasFeature(activeFeature);
    }

    @Override
    public final void cancelEditDrawCanvasFeature(DrawCanvasFeature activeFeature) {
        addDrawCanvasFeature(activeFeature);
    }

    @Override
    public final DrawCanvasFeature removeDrawCanvasFeature(DisplayableFeature currentlySelectedFeature) {
        DrawCanvasFeature feature = null;
        // A null selection returns null without invalidating the overlay.
        if (currentlySelectedFeature != null) {
            synchronized(features) {
                Iterator<DrawCanvasFeature> iter = features.iterator();
                while (iter.hasNext()) {
                    DrawCanvasFeature candidate = iter.next();
                    // Matches by id rather than identity, so passing a clone of a stored feature
                    // removes the stored one; only the first match is removed.
                    if (candidate.getId().equals(currentlySelectedFeature.getId())) {
                        iter.remove();
                        feature = candidate;
                        break;
                    }
                }
            }
            if (feature != null) {
                // The removed feature's geometry is converted to the map view's SRS again before
                // it is returned.
                convertFeatureGeometry(feature);
            }
            // Invalidates even when no feature matched.
            invalidateOverlay();
        }
        return feature;
    }

    /**
     * Replaces the feature's buffered geometry with a new one converted to the current viewport
     * SRS, keeping the buffer value.
     */
    private static void convertFeatureGeometry(DrawCanvasFeature feature) {
        BufferedGeometry bufGeomOrig = feature.getBufferedGeometry();
        Geometry geomOrig = bufGeomOrig.getGeometry();
        BufferedGeometry bufGeomConv = new BufferedGeometry(
                Converter.convert(geomOrig, MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().getSrs()),
                bufGeomOrig.buffer);
        feature.setBufferedGeometry(bufGeomConv);
    }

    @Override
    public final List<DisplayableFeature> getDrawCanvasFeatureAt(float x, float y) {
        return getFeaturesAt(x, y, features);
    }

    private static List<DisplayableFeature> getFeaturesAt(float x, float y, List<DrawCanvasFeature> features) {
        List<DisplayableFeature> disFeatures = new LinkedList<>();

        // The size is checked without the lock and checked again under it, since the list may
        // empty in between.
        if (features != null && features.size() > 0) {
            // Use the first feature as a reference. All of them should be the same SRS.
            SRS toSRS;
            synchronized(features) {
                if (features.isEmpty()) {
                    return disFeatures;
                }
                // Only the first feature's SRS is used for the click box; features in another SRS
                // are compared against it unconverted.
                toSRS = features.get(0).getBufferedGeometry().getGeometry().getSrs();
            }

            // Convert click to map bounds
            int clickBuffer = EditPointFeature.EDIT_BUFFER_PIXELS;
            // The click becomes a square reaching the edit buffer to each side, and the casts
            // truncate the coordinates first. With a buffer of 10, a touch at (100.7, 50) spans
            // (90, 40) to (110, 60).
            PointD convertedPoint1;
            PointD convertedPoint2;
            if (toSRS.equals(SRS.SCREEN_PIXELS)) {
                convertedPoint1 = new PointD((int) x-clickBuffer, (int) y-clickBuffer);
                convertedPoint2 = new PointD((int) x+clickBuffer, (int) y+clickBuffer);
            } else {
                // In a map SRS the corners are converted through the viewport; without a map view
                // nothing is hit.
                if (MapPanel.getDisplayedMapPanel().getCurrentMapView() == null) {
                    // No map view to convert the click with
                    return disFeatures;
                }
                MapViewportD mapViewport = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport();
                convertedPoint1 = mapViewport.fromPixels((int) x-clickBuffer, (int) y-clickBuffer, null);
                convertedPoint2 = mapViewport.fromPixels((int) x+clickBuffer, (int) y+clickBuffer, null);
            }

            Envelope clickBounds = new Envelope(toSRS, convertedPoint1.x, convertedPoint1.y, convertedPoint2.x, convertedPoint2.y);

            synchronized(features) {
                // Check for intersection
                Geometry geometry;

                for (DrawCanvasFeature feature : features) {
                    geometry = feature.getBufferedGeometry().getGeometry();
                    // Lines are tested by their bounding box, so a click anywhere in that box
                    // selects them, not only a click near the line.
                    if (geometry instanceof LineString) {
                        geometry = geometry.getEnvelope();
                    }
                    if (clickBounds.intersects(geometry)) {
                        disFeatures.add(feature);
                    }
                }
            }
        }
        return disFeatures;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<DrawCanvasFeature> getDrawCanvasFeatures() {
        return features;
    }

    @Override
    public final void clearAllDrawCanvasFeatures() {
        synchronized(features) {
            features.clear();
        }
        invalidateOverlay();
    }

    @Override
    public final PermittedToDrawResponse isPermittedToDraw(DrawCanvasPanel.DrawMode drawMode) {
        return null;
    }
}
