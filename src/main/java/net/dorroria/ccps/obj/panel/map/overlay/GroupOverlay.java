/*
 * Script-visible group of map overlays with a title, description, type and enabled and manageable
 * flags. Its aggregate queries (any member enabled, first icon, partial selection) look only at
 * members that are ManageableOverlay and skip all others. Subclasses supply the service endpoint
 * and unique identifier.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;

public abstract class GroupOverlay {
    private boolean enabled;
    private String groupDescription;
    private String groupTitle;
    private String groupType;
    /**
     * Protected so subclasses can read it; it is assigned only through setUniqueIdentifier, while
     * getUniqueIdentifier is left to each subclass.
     */
    protected String uniqueIdentifier;

    private boolean manageable = true;

    public boolean hasViews = false;

    protected String service = "GROUP";

    /**
     * Starts as an empty mutable list; setOverlays replaces it with whatever list the caller
     * passes.
     */
    private List<Overlay> overlays = new ArrayList<Overlay>();

    @ScriptCallable
    public boolean addOverlay(Overlay overlay) {
        return overlays.add(overlay);
    }

    @ScriptCallable
    public String getGroupTitle() {
        return groupTitle;
    }

    @ScriptCallable
    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    @ScriptCallable
    public String getGroupDescription() {
        return groupDescription;
    }

    @ScriptCallable
    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    @ScriptCallable
    public List<Overlay> getOverlays() {
        // Returns the live list itself, so callers that change it change the group.
        return overlays;
    }

    @ScriptCallable
    public List<Overlay> getSourceOverlays() {
        // Returns the same list as getOverlays.
        return overlays;
    }

    @ScriptCallable
    public void setOverlays(List<Overlay> overlays) {
        // Stores the caller's list reference, so later changes to that list show up in the group.
        this.overlays = overlays;
    }

    @ScriptCallable
    public String getGroupType() {
        return groupType;
    }

    @ScriptCallable
    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    @ScriptCallable
    public boolean isManageable() {
        return manageable;
    }

    @ScriptCallable
    public void setManageable(boolean manageable) {
        this.manageable = manageable;
    }

    @ScriptCallable
    public boolean isEnabled() {
        return enabled;
    }

    @ScriptCallable
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @ScriptCallable
    public boolean hasOverlaysEnabled() {
        // True as soon as one ManageableOverlay member is enabled; an empty group, or one with no
        // ManageableOverlay members, gives false.
        boolean b = false;
        for (Overlay overlay : overlays) {
            if (overlay instanceof ManageableOverlay) {
                if (((ManageableOverlay) overlay).isEnabled()) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    @ScriptCallable
    public Image getIcon() {
        // Returns the icon of the first ManageableOverlay member whose icon is not null, in list
        // order, or null if none has one.
        if (overlays != null) {
            for (Overlay overlay : overlays) {
                if (overlay instanceof ManageableOverlay) {
                    Image img = ((ManageableOverlay) overlay).getIcon();
                    if (img != null) {
                        return img;
                    }
                }
            }
        }

        return null;
    }

    @ScriptCallable
    public boolean hasFeatureOverlays() {
        // Subclasses that hold feature overlays override this; the base group reports none.
        return false;
    }

    @ScriptCallable
    public abstract String getServiceEndpoint();

    @ScriptCallable
    public abstract String getUniqueIdentifier();

    @ScriptCallable
    public boolean hasViews() {
        return hasViews;
    }

    @ScriptCallable
    public boolean isPartiallySelected() {
        // Null until the first ManageableOverlay member is seen, so the first member sets the
        // baseline state rather than comparing against a default.
        Boolean enabled = null;
        for (Overlay overlay : getOverlays()) {
            if (overlay instanceof ManageableOverlay) {
                ManageableOverlay child = (ManageableOverlay) overlay;
                if (enabled == null) {
                    enabled = child.isEnabled();
                } else if (enabled != child.isEnabled()) {
                    // Mixed states, e.g. members enabled, disabled, enabled, count as partial at
                    // the second member.
                    return true;
                }
            }
        }

        // All members agree, so the group is partial only if some member reports partial selection
        // of its own children.
        for (Overlay overlay : getOverlays()) {
            if (overlay instanceof ManageableOverlay) {
                ManageableOverlay child = (ManageableOverlay) overlay;
                if (child.isPartiallySelected()) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }
}
