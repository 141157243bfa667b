/*
 * Base for overlays users can manage in a layer list: title, description, enabled flag, opacity,
 * display order, availability and identifiable flag, all script-visible. Overlays can form a tree:
 * setChildren links each child to this parent, and getPathFromRoot walks those links upward.
 * Disabling an overlay calls the cleanup hook, which subclasses override to release resources.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public abstract class ManageableOverlay extends Overlay {
	private boolean enabled;
	private String title;
	private String description;
	/**
	 * Opacity as a percentage; 100 means fully opaque.
	 */
	private Integer alphaPercent = 100;
	public boolean isManageable = true;
	private boolean addedToMap;

	private ManageableOverlay parent;
	private List<ManageableOverlay> children = new ArrayList<ManageableOverlay>();

	private Integer displayOrder;
	private boolean isAvailable = true;
	
	private boolean isIdentifiable = false;

	@ScriptCallable
	public void setOverlayTitle(String title) {
		this.title = title;
	}

	@ScriptCallable
	public String getOverlayTitle() {
		return title;
	}

	@ScriptCallable
	public void setOverlayDescription(String description) {
		this.description = description;
	}

	@ScriptCallable
	public String getOverlayDescription() {
		return description;
	}

	@ScriptCallable
	public void setEnabled(Boolean enabled) {
		// Assigning to the primitive field unboxes the argument, so passing null throws
		// NullPointerException.
		this.enabled = enabled;
		if (!this.enabled) {
			// Cleanup runs on every call that disables, even if the overlay was already disabled.
			cleanup();
		}
	}

	@ScriptCallable
	public boolean isEnabled() {
		return enabled;
	}

	@ScriptCallable
	public void setAlphaPercent(Integer percent) {
		alphaPercent = percent;
	}

	@ScriptCallable
	public Integer getAlphaPercent() {
		return alphaPercent;
	}

	public int getAlpha(DisplayableFeature feature) {
		// Integer division scales percent to 0–255, e.g. 50 gives 12750 / 100 = 127; the feature
		// argument is unused here, and a null alphaPercent would throw on unboxing.
		return (alphaPercent * 255) / 100;
	}

	@ScriptCallable
	public void setIsManageable(boolean isManageable) {
		this.isManageable = isManageable;
	}

	@ScriptCallable
	public boolean isDynamicSupported() {
		return false;
	}

	@ScriptCallable
	public void setIsAddedToMap(boolean added) {
		addedToMap = added;
	}

	@ScriptCallable
	public boolean isAddedToMap() {
		return addedToMap;
	}

	/**
	 * Empty hook for subclasses, invoked whenever the overlay is disabled.
	 */
	public void cleanup() {
	}

	@ScriptCallable
	public boolean isBasemapLayer() {
		return false;
	}

	@ScriptCallable
	public Integer getDisplayOrder() {
		return displayOrder;
	}

	@ScriptCallable
	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	@ScriptCallable
	public boolean isAvailable() {
		return isAvailable;
	}

	@ScriptCallable
	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	// ================= ================= Optional overrides ================= =================
	@ScriptCallable
	public String getServiceEndpoint() {
		return null;
	}

	@ScriptCallable
	public String getLayerName() {
		return null;
	}

	@ScriptCallable
	public String getUniqueIdentifier() {
		// Defaults to the layer name, which is null unless a subclass overrides getLayerName.
		return getLayerName();
	}

	@ScriptCallable
	public List<ManageableOverlay> getChildren() {
		return children;
	}

	public final void setChildren(List<ManageableOverlay> children) {
		this.children = children;
		for (ManageableOverlay child : children) {
			// Only the parent link is set; children dropped by replacing the list keep their old
			// parent.
			child.parent = this;
		}
	}

	@ScriptCallable
	public ManageableOverlay getParent() {
		return this.parent;
	}

	@ScriptCallable
	public String getPathFromRoot() {
		return getPathFromRoot(this);
	}

	private static String getPathFromRoot(ManageableOverlay overlay) {
		if (overlay.parent != null) {
			// A root "roads" with child "bridges" yields "/roads/bridges"; an unnamed level
			// appears as "null".
			return getPathFromRoot(overlay.parent) + "/" + overlay.getLayerName();
		}
		return "/" + overlay.getLayerName();
	}

	@ScriptCallable
	public boolean isPartiallySelected() {
		return false;
	}
	
	@ScriptCallable
	public boolean isIdentifiable() {
		return isIdentifiable;
	}

	@ScriptCallable
	public void setIdentifiable(boolean isIdentifiable) {
		this.isIdentifiable = isIdentifiable;
	}
}
