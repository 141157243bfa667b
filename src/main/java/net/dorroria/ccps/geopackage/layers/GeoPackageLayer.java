/*
 * Common contract for GeoPackage-backed map layers. Callers can read and set the table name,
 * scale, title, identifier, bounds and source file, and reach the overlay, without knowing the
 * layer kind. GeoPackageTileLayer is one implementation.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;

import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public interface GeoPackageLayer {

	ManageableOverlay getOverlay();
	
	void setOptimized(boolean optimized);

	String getTableName();
	
	void setTableName(String name);
	
	Double getStartScale();
	
	void setStartScale(Double startScale);

	void setTitle(String title);
	
	String getTitle();
	
	void setDescription(String description);

	String getIdentifier();
	
	void setIdentifier(String identifier);

	SRS getSRS();
	
	Envelope getBounds();
	
	void setBounds(Envelope bounds);

	void setGeoPackageFile(File geoPackageFile);

	File getGeoPackageFile();

	void setStylePackageName(String stylePackageName);

	GeoPackage getGeoPackage();

}
