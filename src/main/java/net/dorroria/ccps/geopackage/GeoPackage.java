package net.dorroria.ccps.geopackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;

/**
 * In-memory model of one GeoPackage file: its layers keyed by identifier, its attribute list and
 * the edit permission.
 */
public class GeoPackage {

    public int styleVersion = 2;
    public boolean hasEditPermission = true;

    /**
     * The AttributeList object for this GeoPackage
     */
    public AttributeList attributeDict;
    public boolean attributeDictLoaded;

    /**
     * To which GeoPackageGroup does this belong
     */
    GeoPackageGroup geoPackageGroup;
    /**
     * A link to the file for this GeoPackage
     */
    private final File geoPackageFile;
    /**
     * Hash of layer IDs to layers for this GeoPackage
     */
    final Map<String, GeoPackageLayer> layers;

    public GeoPackage(File geoPackageFile) {
        this(geoPackageFile, true);
    }

    public GeoPackage(File geoPackageFile, boolean editPermission) {
        this.geoPackageFile = geoPackageFile;
        // LinkedHashMap keeps layers in insertion order. getDescription and getLayers follow that
        // order.
        layers = new LinkedHashMap<>();

        attributeDict = null;
        attributeDictLoaded = false;

        hasEditPermission = editPermission;
    }

    /**
     * Returns the link to the GeoPackage file
     *
     * @return the File
     */
    @ScriptCallable
    public File getGeoPackageFile() {
        return geoPackageFile;
    }

    /**
     * Returns the full path for this GeoPackage on the local filesystem.
     */
    @ScriptCallable
    public String getGeoPackagePath() {
        return geoPackageFile.getAbsolutePath();
    }

    /**
     * Returns the GeoPackages pretty name
     *
     * @return a string
     */
    @ScriptCallable
    public String getName() {
        return geoPackageFile.getName();
    }

    /**
     * Returns a description of the GeoPackage
     *
     * @return a string containing the names of the layers
     */
    @ScriptCallable
    public String getDescription() {
        // For example "Layers: Roads, Rivers". With no layers it is just "Layers: ".
        StringBuilder desc = new StringBuilder();
        desc.append("Layers: ");

        boolean first = true;
        for (GeoPackageLayer layer : layers.values()) {
            if (first) {
                first = false;
            } else {
                desc.append(", ");
            }
            desc.append(layer.getTitle());
        }

        return desc.toString();
    }

    /**
     * Returns list of the layers for this GeoPackage
     *
     * @return a list of GeoPackageLayers
     */
    @ScriptCallable
    public Collection<GeoPackageLayer> getLayers() {
        // Returns a new list, so changing it does not change this GeoPackage's layers.
        return new ArrayList<>(layers.values());
    }

    /**
     * Add a layer to the GeoPackage
     */
    public final void add(GeoPackageLayer layer) {
        // A layer with an existing identifier replaces the earlier one and keeps its original
        // position.
        layers.put(layer.getIdentifier(), layer);
    }

    /**
     * Comparison between geoPackages
     *
     * @return true if the object being compared is a GeoPackage and it has
     * the same path as this object.
     */
    @Override
    public boolean equals(Object o) {
        // Two GeoPackages are equal when their absolute paths match. Any other type falls back to
        // identity.
        if (o instanceof GeoPackage) {
            return ((GeoPackage) o).getGeoPackageFile().getAbsolutePath().equals(this.getGeoPackageFile().getAbsolutePath());
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return getGeoPackageFile().getAbsolutePath().hashCode();
    }

    /**
     * Return the GeoPackageGroup that this GeoPackage belongs to
     */
    @ScriptCallable
    public GeoPackageGroup getGeoPackageGroup() {
        return geoPackageGroup;
    }

    /**
     * Set the edit permission for this GeoPackage.
     *
     * @param hasEditPermission True to allow editing
     */
    @ScriptCallable
    public void setHasEditPermission(boolean hasEditPermission) {
        this.hasEditPermission = hasEditPermission;
    }

}
