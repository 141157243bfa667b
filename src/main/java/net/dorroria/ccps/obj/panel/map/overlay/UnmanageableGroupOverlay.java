/*
 * A group overlay that is always enabled and not manageable. Its identifier and endpoint come from
 * its title, description and type.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;

/**
 * Group overlay that is enabled and cannot be managed.
 */
public final class UnmanageableGroupOverlay extends GroupOverlay {

    public UnmanageableGroupOverlay(String title, String description, String type, List<Overlay> overlays) {
        setGroupTitle(title);
        setGroupDescription(description);
        setGroupType(type);
        setEnabled(true);
        setManageable(false);
        setOverlays(overlays);
    }

    @Override
    @ScriptCallable
    public final String getUniqueIdentifier() {
        // Title "Roads" and description "Main" give "Roads-Main"; a null part appears as "null".
        return getGroupTitle() + '-' + getGroupDescription();
    }

    @Override
    @ScriptCallable
    public final String getServiceEndpoint() {
        return getGroupType();
    }

}
