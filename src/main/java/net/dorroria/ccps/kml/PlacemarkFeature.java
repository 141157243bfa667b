/*
 * Wraps one parsed placemark as a map feature that holds its geometry, its converted style, its
 * extended data and the text shown for it.
 */
package net.dorroria.ccps.kml;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.kml.obj.ExtendedData;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public final class PlacemarkFeature extends KmlFeature {

    private String title;
    private String description;
    public ExtendedData extendedData;

    public PlacemarkFeature(Placemark placemark, Style style) {
        this.featureGeometry = new BufferedGeometry(placemark.geometry);
        this.featureStyle = style;
        // A blank or missing name makes the description the title, and description then stays null
        // so the same text isn't shown twice.
        if (placemark.name == null || placemark.name.trim().equals("")) {
            this.title = placemark.description;
        } else {
            this.title = placemark.name;
            this.description = placemark.description;
        }
        this.extendedData = placemark.extendedData;
    }

    @ScriptCallable
    public final Point getPointGeometry() {
        // Returns the centroid of the placemark's geometry, or null when there is no geometry.
        Point centre = null;
        if (featureGeometry != null) {
            if (featureGeometry.getGeometry() != null) {
                centre = featureGeometry.getGeometry().getCentroid();
            }
        }
        return centre;
    }

    @Override
    public final boolean isDisplayable() {
        // A placemark with neither a name nor a description has no title and is not displayed.
        return this.title != null;
    }

    @ScriptCallable
    @Override
    public final CharSequence getTitle() {
        return this.title;
    }

    @ScriptCallable
    @Override
    public final CharSequence getDescription() {
        return this.description;
    }

    @Override
    public final boolean shouldDrawGeoImage() {
        return false;
    }

}
