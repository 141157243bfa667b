/*
 * Base for search result rows backed by a parsed geometry: subclasses supply the geometry, and
 * getPointGeometry reduces it to one point for display.
 */
package net.dorroria.ccps.search.google;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.search.DisplayableFeatureSearchResult;

public abstract class GoogleResultRow extends DisplayableFeatureSearchResult implements DisplayableFeature, FunctionSelectFeature
{

    /**
     * Must be non-null for getPointGeometry, which dereferences it at every check.
     */
    public abstract GoogleGeometry getGoogleGeometry();

    @Override
    @ScriptCallable
    public Point getPointGeometry()
    {

        // Priority is the exact location, then the centroid of bounds, then the centroid of
        // viewport, and null if none is set.
        Point point = null;
        if (getGoogleGeometry().location != null)
        {
            point = getGoogleGeometry().location;
        }
        else if (getGoogleGeometry().bounds != null)
        {
            point = getGoogleGeometry().bounds.getCentroid();
        }
        else if (getGoogleGeometry().viewport != null)
        {
            point = getGoogleGeometry().viewport.getCentroid();
        }

        return point;
    }
}
