/*
 * Holds the settings of one elevation layer of a GeoPackage: table name, identifier, title,
 * description, start scale and bounds, all set through the GeoPackageLayer setters. The GeoPackage
 * file is taken from the GeoPackage at construction, and setGeoPackageFile can replace it.
 * getOverlay builds a GeoPackageElevationOverlay on first use. That overlay's constructor reads
 * the tile matrix set and ancillary metadata using this layer's table name. Table name,
 * identifier, title and bounds should therefore be set before the first getOverlay call.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public final class GeoPackageElevationLayer implements GeoPackageLayer
{
    private String tableName;
    private Double startScale;
    private String identifier;
    private String title;
    private String description;
    /**
     * Public, and the overlay's getBounds reads this field directly; it also supplies the SRS
     * returned by getSRS.
     */
    public Envelope bounds;
    private boolean optimized = false;
    private final GeoPackage geoPackage;
    private GeoPackageElevationOverlay overlay;
    private File geoPackageFile;

    public GeoPackageElevationLayer(GeoPackage geoPackage)
    {
        this.geoPackage = geoPackage;
        this.geoPackageFile = geoPackage.getGeoPackageFile();
    }

    @Override
    public final GeoPackage getGeoPackage()
    {
        return geoPackage;
    }

    @Override
    public final void setGeoPackageFile(File f)
    {
        geoPackageFile = f;
    }

    @Override
    public final File getGeoPackageFile()
    {
        return geoPackageFile;
    }

    @Override
    @ScriptCallable
    public final ManageableOverlay getOverlay()
    {
        // Built once and then reused. The title is copied only at creation, so a later setTitle
        // does not reach an existing overlay.
        if (overlay == null)
        {
            overlay = new GeoPackageElevationOverlay(this,identifier);
            overlay.setOverlayTitle(getTitle());
        }
        return overlay;
    }

    @Override
    public final String getTableName()
    {
        return tableName;
    }

    @Override
    public final void setTableName(String name)
    {
        this.tableName = name;

    }

    @Override
    public final Double getStartScale()
    {
        return startScale;
    }

    @Override
    public final void setStartScale(Double startScale)
    {
        this.startScale = startScale;

    }

    /**
     * The package name is discarded; no style state is kept for this layer.
     */
    @Override
    public final void setStylePackageName(String packageName)
    {

    }

    @Override
    public final void setOptimized(boolean optimized)
    {
        // Stored but not read by any getter here.
        this.optimized = optimized;
    }

    @Override
    public final Envelope getBounds()
    {
        return bounds;
    }

    @Override
    public final void setBounds(Envelope bounds)
    {
        this.bounds = bounds;
    }

    @Override
    public final SRS getSRS()
    {
        // Null until bounds are set; the overlay uses this SRS as the target when converting map
        // points.
        return bounds != null ? bounds.getSrs() : null;
    }

    @Override
    @ScriptCallable
    public final String getTitle()
    {
        return title;
    }

    @Override
    @ScriptCallable
    public final void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public final void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public final String getIdentifier()
    {
        return identifier;
    }

    @Override
    public final void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

}
