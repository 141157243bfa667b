/*
 * Wraps one route line as a map feature that is always displayable and never cached. The
 * constructor wraps the line in a buffered geometry once, and the getters hand back that geometry,
 * the caller's style and the title. The same style serves as both the normal and the fallback
 * style, and the id is a fixed text shared by every instance.
 */
package net.dorroria.ccps.geopackage.routes;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public final class RouteLineFeature implements DisplayableFeature
{
    /**
     * Built once in the constructor, so a later change to the route line needs a new feature
     * object.
     */
    private BufferedGeometry routeLineGeom;
    private Style style;
    private String title;

    public RouteLineFeature(LineString routeLine, Style style, String title)
    {
        this.routeLineGeom = new BufferedGeometry(routeLine);
        this.style = style;
        this.title = title;
    }

    @Override
    public final BufferedGeometry getBufferedGeometry()
    {
        return routeLineGeom;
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
        // Returns the same object as getStyle, so a style that fails to render has no different
        // style to fall back to.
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
        // Every route line reports this same id, so the id cannot tell two route lines apart.
        return "RouteLineFeature";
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
