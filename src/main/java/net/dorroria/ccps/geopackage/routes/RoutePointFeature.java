/*
 * Wraps one route point as a map feature that is always displayable and never cached. The
 * constructor wraps the point in a buffered geometry once. The title doubles as the id, and one
 * style serves as both the normal and the fallback style.
 */
package net.dorroria.ccps.geopackage.routes;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public final class RoutePointFeature implements DisplayableFeature
{
    private BufferedGeometry routePointGeom;
    private Style style;
    private String title;

    public RoutePointFeature(Point routePoint, Style style, String title)
    {
        // Built once here, so moving the point needs a new feature object.
        this.routePointGeom = new BufferedGeometry(routePoint);
        this.style = style;
        this.title = title;
    }

    @Override
    public final BufferedGeometry getBufferedGeometry()
    {
        return routePointGeom;
    }

    @Override
    @ScriptCallable
    public final Style getStyle()
    {
        return style;
    }

    @Override
    public final Style getFallbackStyle()
    {
        // Same object as getStyle, so there is no distinct fallback.
        return style;
    }

    @Override
    public final boolean isDisplayable()
    {
        return true;
    }

    @Override
    public final String getId()
    {
        // The id is the title, so two points with equal titles share an id and a null title gives
        // a null id.
        return title;
    }

    @Override
    @ScriptCallable
    public final CharSequence getTitle()
    {
        return title;
    }

    @Override
    public final boolean isCacheable()
    {
        return false;
    }

    @Override
    @ScriptCallable
    public final CharSequence getDescription()
    {
        return null;
    }

    @Override
    @ScriptCallable
    public final void displayFeature()
    {
    }
}
