/*
 * Keeps a process-wide registry of per-feature overrides: a replacement geometry, a display flag
 * and a cacheable flag. Entries are keyed first by layer (GeoPackage file path plus table name)
 * and then by raw feature id. hideFeature and overrideGeometry create entries on demand, while the
 * public lookup never creates and returns null when nothing was recorded. Both levels are
 * ConcurrentHashMaps, and creation uses double-checked locking so that threads racing on the same
 * layer or feature share one object.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

public final class GeoPackageFeatureOverrides {
    /**
     * The outer key comes from getKeyForLayer (for example "/data/a.gpkg|roads"), and the inner
     * key is the raw feature id.
     */
    private static final Map<String, Map<Long, GeoPackageFeatureOverrides>> overrides = new ConcurrentHashMap<String, Map<Long, GeoPackageFeatureOverrides>>();

    /**
     * In these three fields, null means the property is not overridden; the Boolean fields
     * therefore carry three states.
     */
    private Geometry geometry;
    private Boolean shouldDisplay;
    private Boolean cacheable;

    /**
     * This is a read-only lookup that returns null when either the layer or the feature has no
     * entry.
     */
    public static GeoPackageFeatureOverrides getOverrides(
            GeoPackageFeature feature) {
        return getOverrides(feature.getGeoPackageFeatureLayer(), feature
                .getRawId(), false);
    }

    /**
     * Creates the entry if it is missing and leaves its geometry and cacheable values untouched.
     */
    public static void hideFeature(GeoPackageFeature feature) {
        getOverrides(feature.getGeoPackageFeatureLayer(), feature.getRawId(),
                true).shouldDisplay = false;
    }

    /**
     * Replaces both values, including with null, and leaves shouldDisplay untouched.
     */
    public static void overrideGeometry(GeoPackageFeatureLayer layer, long id,
            Geometry geometry, Boolean cacheable) {
        GeoPackageFeatureOverrides featureOverrides = getOverrides(layer, id,
                true);
        featureOverrides.geometry = geometry;
        featureOverrides.cacheable = cacheable;
    }

    /**
     * With create false, returns null at the first missing level. With create true, it always
     * returns a stored instance.
     */
    private static GeoPackageFeatureOverrides getOverrides(
            GeoPackageFeatureLayer layer, long id, boolean create) {
        String key = getKeyForLayer(layer);
        Map<Long, GeoPackageFeatureOverrides> featureOverridesMap = overrides
                .get(key);
        if (featureOverridesMap == null) {
            if (!create) {
                return null;
            }
            // Reads again under the lock because another thread may have inserted the map between
            // the first get and the lock. Without this check, a second put would replace that map
            // and lose the overrides already stored in it.
            synchronized (overrides) {
                featureOverridesMap = overrides.get(key);
                if (featureOverridesMap == null) {
                    featureOverridesMap = new ConcurrentHashMap<Long, GeoPackageFeatureOverrides>();
                    overrides.put(key, featureOverridesMap);
                }
            }
        }
        GeoPackageFeatureOverrides featureOverrides = featureOverridesMap
                .get(id);
        if (featureOverrides == null) {
            if (!create) {
                return null;
            }
            // Uses the same re-check at feature level, locking only this layer's map so that other
            // layers are not blocked.
            synchronized (featureOverridesMap) {
                featureOverrides = featureOverridesMap.get(id);
                if (featureOverrides == null) {
                    featureOverrides = new GeoPackageFeatureOverrides();
                    featureOverridesMap.put(id, featureOverrides);
                }
            }
        }
        return featureOverrides;
    }

    private static String getKeyForLayer(GeoPackageFeatureLayer layer) {
        return layer.getGeoPackageFile().getAbsolutePath() + "|"
                + layer.getTableName();
    }

    /**
     * Becomes true after any hideFeature or overrideGeometry call for the layer and stays true
     * until clearAllOverrides runs.
     */
    public static boolean hasOverrides(GeoPackageFeatureLayer geoPackageLayer) {
        return overrides.containsKey(getKeyForLayer(geoPackageLayer));
    }

    /**
     * Override objects that callers already hold stay readable, but lookups no longer reach them.
     */
    public static void clearAllOverrides() {
        overrides.clear();
    }

    public final Geometry getGeometry() {
        return geometry;
    }

    public final Boolean getShouldDisplay() {
        return shouldDisplay;
    }

    public final Boolean getCacheable() {
        return cacheable;
    }
}
