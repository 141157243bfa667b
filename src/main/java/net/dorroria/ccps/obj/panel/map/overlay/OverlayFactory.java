/*
 * Creates map overlays for script callers. WMS, WMTS, generic feature and user-location overlays
 * are built fresh on every call. KML overlays are cached by their normalised file path in a static
 * map that both KML methods share. createKmlOverlay fills that cache, and getKmlOverlayGroup only
 * reads from it, so a group can be found only after the same path has been loaded.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.kml.gpkg.KMLOverlayGroup;
import net.dorroria.ccps.kml.gpkg.KmlGeopackageFeatureOverlay;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.generic.GenericFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.mylocation.LocationOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

/**
 * Builds map overlays on demand.
 */
public class OverlayFactory {

    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * Static, so every OverlayFactory instance shares the same KML cache. Keys are paths after
     * prefix stripping and URL decoding. Nothing in this class removes entries.
     */
    private static final LinkedHashMap<String, KmlGeopackageFeatureOverlay> kmlCacheMap = new LinkedHashMap<>();

    /**
     * A new overlay is returned on each call; unlike KML overlays, nothing here is cached.
     */
    @ScriptCallable
    public GenericFeatureOverlay createGenericFeatureOverlay() {
        return new GenericFeatureOverlay();
    }

    @ScriptCallable
    public LocationOverlay createUserLocationOverlay() {
        return new LocationOverlay();
    }

    @ScriptCallable
    public static WMSOverlay createWMSOverlay(String capabilitiesUrl) {
        return new WMSOverlay(capabilitiesUrl);
    }

    @ScriptCallable
    public static WMTSOverlay createWMTSOverlay(String capabilitiesUrl) {
        return new WMTSOverlay(capabilitiesUrl);
    }

    @ScriptCallable
    public static KMLOverlayGroup getKmlOverlayGroup(String kmlLocation) {
        // The key gets the same prefix stripping and URL decoding that createKmlOverlay applies. Returns null if that path was never loaded.
        kmlLocation = kmlLocation.replace("file:///", "/");
        try {
            kmlLocation = URLDecoder.decode(kmlLocation, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error(OverlayFactory.class, e.getMessage(), e);
        }
        KmlGeopackageFeatureOverlay kmlGeopackageFeatureOverlay = kmlCacheMap.get(kmlLocation);
        return (kmlGeopackageFeatureOverlay != null) ? kmlGeopackageFeatureOverlay.getKmlOverlayGroup() : null;
    }

    @ScriptCallable
    public static KmlGeopackageFeatureOverlay createKmlOverlay(String kmlLocation, ProgressTaskManager progressTaskManager) {
        kmlLocation = kmlLocation.replace("file:///", "/");
        try {
            kmlLocation = URLDecoder.decode(kmlLocation, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error(OverlayFactory.class, e.getMessage(), e);
        }

        // A hit returns the same instance that earlier calls returned, and the progressTaskManager
        // passed this time is ignored.
        KmlGeopackageFeatureOverlay kmlGeopackageFeatureOverlay = kmlCacheMap.get(kmlLocation);
        if (kmlGeopackageFeatureOverlay == null) {
            // Only an existing regular file is loaded. Otherwise null is returned and nothing is
            // cached, so a later call with the same path tries again.
            if (new File(kmlLocation).isFile()) {
                kmlGeopackageFeatureOverlay = new KmlGeopackageFeatureOverlay(kmlLocation, progressTaskManager);
                List<Overlay> overlays = new ArrayList<>();
                overlays.add(kmlGeopackageFeatureOverlay);
                // The group holds just this one overlay and takes the overlay's own title and
                // description, so it is built after the overlay is constructed.
                kmlGeopackageFeatureOverlay.setKmlOverlayGroup(new KMLOverlayGroup(
                    kmlGeopackageFeatureOverlay.getOverlayTitle(), kmlGeopackageFeatureOverlay.getOverlayDescription(),
                    overlays));
                kmlCacheMap.put(kmlLocation, kmlGeopackageFeatureOverlay);
            } else {
                kmlGeopackageFeatureOverlay = null;
            }
        }

        return kmlGeopackageFeatureOverlay;
    }
}
