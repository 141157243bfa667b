/*
 * Map overlay that holds a collection of KML features, an open KMZ archive and the KML location
 * used as its layer name. Every access to kmlFeatures synchronizes on the class object, so
 * fetching, cleanup and selection updates exclude each other across all instances of this overlay.
 * Cleanup empties and drops the features and closes the archive.
 */
package net.dorroria.ccps.kml;

import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipFile;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;

public class KmlFeatureOverlay extends FeaturesOverlay<KmlFeature> {

	private static final Logger LOG = LoggerFactory.IMPL;

	private String kmlLocation;

	private Collection<KmlFeature> kmlFeatures;

	private ZipFile kmzFile;
	
	private String featuredSelectedFunctionId;

	@Override
	public final Collection<KmlFeature> fetchFeatures(MapViewport mapViewport, boolean visible, boolean cachedFeaturesOnly) {
		Collection<KmlFeature> returnValue = null;
		
		if (visible) {
			synchronized (KmlFeatureOverlay.class) {
				returnValue = kmlFeatures;
			}
		}
		return returnValue;
	}

	@Override
	public final boolean clipFeaturesAtMapBounds() {
		return false;
	}

	@Override
	public final void cleanup() {
		super.cleanup();

		synchronized (KmlFeatureOverlay.class) {
			if (kmlFeatures != null) {
				// Clearing before dropping the reference also empties the collection for any
				// caller still holding it from fetchFeatures.
				kmlFeatures.clear();
				kmlFeatures = null;
			}
		}

		// A close failure is only logged, so cleanup still completes.
		if (kmzFile != null) {
			try {
				kmzFile.close();
			} catch (IOException e) {
				LOG.warn(KmlFeatureOverlay.class, "Failed to close KMZ file", e);
			}
		}
	}

	@Override
	@ScriptCallable	
	public String getServiceEndpoint() {
		// Fixed endpoint name that identifies this overlay as KML.
		return "KML";
	}

	@Override
	@ScriptCallable	
	public String getLayerName() {
		return kmlLocation;
	}
	
	@ScriptCallable
	public void setFeatureSelectedFunction(String functionId) {
		// The id is stored even when there are no features yet. Existing features receive it only
		// if both the collection and the id are non-null, so passing null keeps their earlier
		// functions.
		featuredSelectedFunctionId = functionId;
		synchronized (KmlFeatureOverlay.class) {
			if (kmlFeatures != null && functionId != null) {
				for (KmlFeature currentFeature : kmlFeatures) {
					currentFeature.setFeatureSelectedFunction(functionId);
				}
			}
		}
	}
}
