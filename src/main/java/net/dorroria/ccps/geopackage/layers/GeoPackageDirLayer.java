/*
 * A layer that groups child GeoPackage layers from one GeoPackage under a shared title,
 * description and identifier, and draws them through a GeoPackageDirOverlay created on first
 * request. It has no table, start scale, SRS or bounds of its own. Those getters return null and
 * their setters do nothing, so the children in layers carry all of that.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public final class GeoPackageDirLayer implements GeoPackageLayer {

	public String description;
	public String identifier;
	/**
	 * Children that the overlay walks in list order. The constructor leaves the list empty, so
	 * code outside this class fills it.
	 */
	public final List<GeoPackageLayer> layers;
	private final GeoPackage geoPackage;
	private GeoPackageDirOverlay overlay;
	private String title;
	
	public GeoPackageDirLayer(GeoPackage geoPackage) {
		this.geoPackage = geoPackage;
		this.layers = new LinkedList<>();
	}
	
	@Override
	public final GeoPackage getGeoPackage() {
		return geoPackage;
	}
	
	@Override
	public final void setGeoPackageFile(File geoPackageFile) {}
	@Override
	public final File getGeoPackageFile() {
		// The file always comes from the GeoPackage, which is why setGeoPackageFile ignores its
		// argument.
		return geoPackage.getGeoPackageFile();
	}
	
	@Override
	@ScriptCallable
	public final String getTitle() {
		return title;
	}
	
	@Override
	public final void setTitle(String title) {
		this.title = title;
	}

	@ScriptCallable
	public final String getDescription() {
		return description;
	}
	
	@Override
	public final void setDescription(String description) {
		this.description = description;
	}

	@Override
	public final String getIdentifier() {
		return identifier;
	}

	@Override
	public final void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Override
	@ScriptCallable
	public final ManageableOverlay getOverlay() {
		// Built on first call and reused afterwards, so every caller shares one overlay.
		if (overlay == null) {
			overlay = new GeoPackageDirOverlay(this);
		}
		return overlay;
	}
	
	@Override
	public final String getTableName() {
		return null;
	}
	
	@Override
	public final void setTableName(String tableName) {}

	/**
	 * A null start scale and null bounds mean that a dir layer nested in another dir passes the
	 * parent overlay's scale and view test at every view.
	 */
	@Override
	public final Double getStartScale() {
		return null;
	}
	
	@Override
	public final void setStartScale(Double startScale) {}

	@Override
	public final SRS getSRS() {
		return null;
	}
	
	@Override
	public final Envelope getBounds() {
		return null;
	}
	
	@Override
	public final void setBounds(Envelope bounds) {}

	@Override
	public final void setStylePackageName(String stylePackageName) {
		
	}

	@Override
	public final void setOptimized(boolean optimized) {
		
	}
	
}
