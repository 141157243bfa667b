package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * The cached bounds belong to the SRS and scale recorded here. They hold only while the map is
 * still in that SRS and at that scale.
 */
public abstract class FastRenderFeature implements DisplayableFeature {

    /**
     * The SRS in which the feature was originally rendered.
     */
	SRS srs;
    /**
     * The scale of the map at which the feature was originally rendered.
     */
    double scale;

    /**
     * Cached value of the feature's bounding box.
     */
    Geometry cachedFeatureBounds;
    /**
     * Cached value of the feature's bounding box, in context of originating map image bounds.
     */
    Geometry cachedFeatureBoundsWithImageBounds;
}
