package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;
import java.util.HashSet;

import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**
 * Static registry shared by every overlay. Both collections are guarded by the monitor of
 * highlightedFeatures, so any access to either must synchronize on that map.
 */
public final class GeoPackageFeatureHighlightStyles {

    private static HashMap<GeoPackageFeature, Style> highlightedFeatures = new HashMap<GeoPackageFeature, Style>();

    private static HashSet<GeoPackageFeature> toBeHighlightedFeatures = new HashSet<GeoPackageFeature>();

    /**
     * Adds a feature to the highlighted list
     *
     * @param feature
     * @param highlightStyle
     */
    public static void addHighlightedFeatureStyle(GeoPackageFeature feature, Style highlightStyle) {
        synchronized (highlightedFeatures) {
            highlightedFeatures.put(feature, highlightStyle);
        }
    }

    /**
     * Adds a feature to the To be highlighted list
     *
     * @param feature
     */
    public static void addToBeHighlightedFeature(GeoPackageFeature feature) {
        synchronized (highlightedFeatures) {
            toBeHighlightedFeatures.add(feature);
        }
    }

    /**
     * Remove a feature from the highlighted list, and the To be highlighted list
     *
     * @param feature
     */
    public static void removeHighlightedFeatureStyle(GeoPackageFeature feature) {
        synchronized (highlightedFeatures) {
            highlightedFeatures.remove(feature);
            toBeHighlightedFeatures.remove(feature);
        }
    }

    /**
     * Returns the Highlighted Style of a feature to be highlighted
     *
     * @param feature
     * @return Style of a geo package feature
     */
    public static Style getHighlightedFeatureStyle(GeoPackageFeature feature) {
        synchronized (highlightedFeatures) {
            // A pending feature is switched to its highlight style on its first lookup only. Later
            // lookups just return the stored style, which is null if none was added.
            if (toBeHighlightedFeatures.contains(feature)) {
                feature.setUseHighlightStyle(true);
                toBeHighlightedFeatures.remove(feature);
            }
            return highlightedFeatures.get(feature);
        }
    }

    /**
     * Removes all the highlighted features, and the To be highlighted features
     */
    public static void removeAllHighlighting() {
        synchronized (highlightedFeatures) {
            highlightedFeatures.clear();
            toBeHighlightedFeatures.clear();
        }
    }
}
