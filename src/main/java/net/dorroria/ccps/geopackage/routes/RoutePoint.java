/*
 * Holds one route point with its location, name, action and attached media. Each setter sets
 * isUpdated when the new value differs from the current one. A new point starts with isNew true.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public final class RoutePoint
{
    String id;
    public Point point;
    String name;
    String action;
    /**
     * Starts true for every point made by either constructor; no code here clears it.
     */
    boolean isNew = true;
    /**
     * Sticky change flag: the setters OR into it, so once true it stays true even if the value is
     * set back.
     */
    boolean isUpdated = false;
    List<CapturedMedia> mediaItems = new LinkedList<>();

    RoutePoint(String id, Point point)
    {
        this.id = id;
        this.point = point;
    }

    RoutePoint(Point nonExistentPoint)
    {
        this(null, nonExistentPoint);
    }

    final void setPoint(Point point)
    {
        // Calls equals on the argument, so a null point throws. Example: the current point is A
        // and B is passed, so isUpdated becomes true.
        isUpdated |= !point.equals(this.point);
        this.point = point;
    }

    final void setName(String name)
    {
        // Example: name is null and "Gate" is passed; "Gate".equals(null) is false, so isUpdated
        // becomes true. A null argument throws.
        isUpdated |= !name.equals(this.name);
        this.name = name;
    }

    final void setAction(String action)
    {
        isUpdated |= !action.equals(this.action);
        this.action = action;
    }

    @ScriptCallable
    public final void addMediaItem(CapturedMedia mediaItem)
    {
        mediaItems.add(mediaItem);
    }

}
