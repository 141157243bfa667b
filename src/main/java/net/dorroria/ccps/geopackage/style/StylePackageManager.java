/*
 * Caches one StylePackage per GeoPackage file and style name in a process-wide singleton. On the
 * first request for a key, it creates the package, has GeoPackageManager load the layer's style
 * rules into it, then stores it. Later requests for that key return the stored object.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;

/**
 * Limits the number of instances of Style Packages read from GeoPackage files. Other packages may use the same
 * instance.
 */
public final class StylePackageManager
{

    private static final StylePackageManager INSTANCE;

    public static StylePackageManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * No method of this class removes entries, so a loaded package stays cached for the life of
     * the singleton.
     */
    private final Map<String, StylePackage> packages;

    static {
        INSTANCE = new StylePackageManager();
    }

    private StylePackageManager()
    {
        packages = new HashMap<>(3);
    }

    public final StylePackage referenceStyle(String name, GeoPackageFeatureLayer geoPackageLayer)
    {
        // Example key: "/data/a.gpkg:roads". Layers in the same file that ask for the same name
        // share one package.
        String key = geoPackageLayer.getGeoPackageFile().getAbsolutePath() + ":" + name;
        StylePackage result = packages.get(key);
        if (result == null) {
            result = new StylePackage(name);
            // Rules are loaded only for the layer that first asks for this key; other layers
            // sharing the key reuse the result.
            GeoPackageManager.getInstance().loadGeoPackageFeatureLayerStyleRules(geoPackageLayer, result);
            packages.put(key, result);
        }

        return result;
    }

}
