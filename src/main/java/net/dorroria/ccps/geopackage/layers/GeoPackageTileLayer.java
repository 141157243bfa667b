/*
 * Tile layer that records where its tiles live in a GeoPackage: the owning GeoPackage fixed at
 * construction, its file, table name, start scale, bounds and the overlay that displays it. The
 * file starts as the GeoPackage's own file but can later be reset on its own.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;

public final class GeoPackageTileLayer extends WMTSLayer implements
        GeoPackageLayer {

    private final GeoPackage geoPackage;
    private File geoPackageFile;
    private String tableName;
    private Double startScale;

    private ManageableOverlay geoPackageOverlay;
    private boolean optimized = false;
    private Envelope bounds;

    /**
     * Copies the file from gpkg once. Later setGeoPackageFile calls change only geoPackageFile,
     * not geoPackage.
     */
    public GeoPackageTileLayer(GeoPackage gpkg) {
        geoPackage = gpkg;
        geoPackageFile = gpkg.getGeoPackageFile();
    }

    public final GeoPackage getGeoPackage() {
        return geoPackage;
    }

    public final void setGeoPackageFile(File gpkgFile) {
        this.geoPackageFile = gpkgFile;
    }

    public final File getGeoPackageFile() {
        return this.geoPackageFile;
    }

    /**
     * Until a caller sets the overlay, getOverlay returns null.
     */
    public final void setGeoPackageOverlay(ManageableOverlay layer) {
        this.geoPackageOverlay = layer;
    }

    @ScriptCallable
    public final ManageableOverlay getOverlay() {
        return this.geoPackageOverlay;
    }

    public final String getTableName() {
        return tableName;
    }

    public final void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public final Double getStartScale() {
        return startScale;
    }

    public final void setStartScale(Double startScale) {
        this.startScale = startScale;
    }

    /**
     * Accepts the name and discards it.
     */
    public final void setStylePackageName(String stylePackageName) {
    }

    public final void setOptimized(boolean optimized) {
        this.optimized = optimized;
    }
    
    public final Envelope getBounds() {
        return bounds;
    }
    
    public final void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    /**
     * The spatial reference is derived from the bounds, so it stays null until setBounds receives
     * a non-null envelope.
     */
    public final SRS getSRS() {
        return (bounds != null ? bounds.getSrs() : null);
    }

}
