/*
 * Turns a parsed KML ground overlay into a map feature that is only drawn as a geo-referenced
 * image. Its lat/lon box becomes the geometry, and the icon image, resolved relative to the KML
 * file, becomes the style, with optional level-of-detail limits.
 */
package net.dorroria.ccps.kml;

import java.io.File;

import net.dorroria.ccps.kml.obj.GroundOverlay;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public final class GroundOverlayFeature extends KmlFeature {
	
	public GroundOverlayFeature(GroundOverlay groundOverlay, File kmlFile) {
		// Create the geometry from the <LatLonBox>
		if (groundOverlay.latLonBox != null) {
			// Without a latLonBox, featureGeometry stays null and getBufferedGeometry returns
			// null.
			featureGeometry = new BufferedGeometry(groundOverlay.latLonBox);
		}
		
		// Put the ground overlay image into a style object
		if (groundOverlay.icon.href != null) {
			// KmzImageRetriever.constructURI resolves the href against kmlFile. Without an href,
			// no style is created and getStyle returns null.
			Image image = new Image(new ExternalUrl(KmzImageRetriever.constructURI(kmlFile, groundOverlay.icon.href), false));
			// Set the zoom levels if applicable
			if (groundOverlay.region != null && groundOverlay.region.levelOfDetail != null) {
				int minLod = groundOverlay.region.levelOfDetail.minLodPixels;
				int maxLod = groundOverlay.region.levelOfDetail.maxLodPixels;
				image.setMinLodPixels(minLod);
				image.setMaxLodPixels(maxLod);
			}
			featureStyle = new Style(image);
		}
	}
	
	@Override
	public final boolean isDisplayable() {
		// Not displayable and untitled; the feature only reports, through shouldDrawGeoImage, that
		// its geo image should be drawn.
		return false;
	}
	
	@Override
	public final CharSequence getTitle(){
		return null;
	}
	
	@Override
	public final boolean shouldDrawGeoImage(){
		return true;
	}
}
