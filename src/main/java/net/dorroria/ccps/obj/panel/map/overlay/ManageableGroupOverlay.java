/*
 * Group overlay filled entirely through its constructor, starting enabled and manageable; its
 * identifier and endpoint are derived from its title, description and type.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;

@SuppressWarnings("WeakerAccess")
public final class ManageableGroupOverlay extends GroupOverlay {

    public ManageableGroupOverlay(String groupTitle, String groupDescription, String groupType, List<Overlay> overlays) {

        setGroupTitle(groupTitle);
        setGroupDescription(groupDescription);
        setGroupType(groupType);
        setEnabled(true);
        setManageable(true);
        setOverlays(overlays);
    }

    @Override
    @ScriptCallable
    public final String getUniqueIdentifier() {
        // Title "Roads" with null description gives "Roads-null"; two groups with the same title
        // and description share an identifier.
        return getGroupTitle() + "-" + getGroupDescription();
    }

    @Override
    @ScriptCallable
    public final String getServiceEndpoint() {
        // The group type doubles as the service endpoint.
        return getGroupType();
    }
}
