/*
 * Contract for overlays whose features can be found and hit-tested at a point in a MapView, with a
 * flag for locating features on press and a display name for the feature type.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public interface IdentifiableOverlay {
    List<DisplayableFeature> locateFeatures(PointD relatedTo, MapView mapView);

    boolean locateFeaturesOnDown();

    boolean detectHit(PointD hitPoint, MapView mapView);

    String getFeatureName();
}
