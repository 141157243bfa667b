/*
 * Gathers several KML overlays under one group overlay, marked manageable and enabled with group
 * type "KML". The group title doubles as the unique identifier, and the group type as the service
 * endpoint.
 */
package net.dorroria.ccps.kml.gpkg;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;

public final class KMLOverlayGroup extends GroupOverlay {

    public KMLOverlayGroup(String kmlTitle, String kmlDescription, List<Overlay> kmlOverlays) {
        setGroupTitle(kmlTitle);
        setGroupDescription(kmlDescription);
        setGroupType("KML");

        setManageable(true);
        setEnabled(true);

        setOverlays(kmlOverlays);
    }

    @ScriptCallable
    @Override
    public final Image getIcon() {
        return new Image(new Resource("kml.png"));
    }

    @ScriptCallable
    @Override
    public final String getUniqueIdentifier() {
        // Two groups built with the same title report the same identifier.
        return getGroupTitle();
    }

    @ScriptCallable
    @Override
    public final String getServiceEndpoint() {
        return getGroupType();
    }

}
