/*
 * Canvas host that can also snap: it says whether snapping is required, finds a feature at touch
 * coordinates, and returns a snap point on a given feature for a given point.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public interface SnappingDrawCanvasHost extends DrawCanvasHost {

    boolean isSnappingRequired();

    DisplayableFeature getSnapFeatureAt(float touchX, float touchY);

    Point getSnapPoint(DisplayableFeature snapFeature, Point point);
}
