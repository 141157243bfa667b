/*
 * Shows the device's position as an animated map feature: a point at the location buffered by its
 * accuracy, drawn as a blue dot or, once a heading is known, a rotated navigation arrow. Id,
 * title, description and display are passed on to the wrapped feature, and the feature is
 * displayable only when one is present. The constructor sets the location before the azimuth
 * because setAzimuth reads the location to work out the bearing.
 */
package net.dorroria.ccps.obj.panel.map.overlay.mylocation;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.AnimationFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

final class LocationFeature extends AnimationFeature {

    private Location location;
    private Float azimuth;
    DisplayableFeature myLocationFeature;
    private BufferedGeometry buffGeom;
    private Style style;

    public LocationFeature(Location location, Float azimuth, DisplayableFeature myLocationFeature) {
        this.myLocationFeature = myLocationFeature;
        this.setLocation(location);
        this.setAzimuth(azimuth);
    }

    public final void setAzimuth(Float azimuth) {
        // The image changes only when the azimuth is null or arrives after being null; a new
        // azimuth that follows another only updates the rotation.
        if (azimuth == null || (azimuth != null && this.azimuth == null)) {
            /*
             * Show the navigation arrow once an azimuth is available, and fall back to the
             * plain blue dot when it is lost.
             */
            if (azimuth != null) {
                getStyle().image = LocationOverlay.navArrowImage;
            }
            else {
                getStyle().image = LocationOverlay.blueDotImage;
            }
        }

        this.azimuth = azimuth;
        // The rotation is set as text, so a bearing of 90 becomes the string 90.0.
        float bearing = location.getBearing(azimuth);
        getStyle().setRotation(bearing + "");
    }

    @ScriptCallable
    public final void setLocation(Location location) {
        this.location = location;
        // The geometry is created once and then updated in place, with longitude as x and latitude
        // as y.
        if (buffGeom == null) {
            buffGeom =
                    new BufferedGeometry(new Point(SRS.EPSG4326, location.getLongitude(), location.getLatitude()), location.getAccuracy());
        }
        else {
            buffGeom.buffer = location.getAccuracy();
            ((Point) buffGeom.getGeometry()).setX(location.getLongitude());
        ((Point) buffGeom.getGeometry()).setY(location.getLatitude());
        }
    }

    @Override
    public final boolean isDisplayable() {
        return myLocationFeature != null;
    }

    @Override
    public final String getId() {
        return myLocationFeature != null ? myLocationFeature.getId() : null;
    }

    @Override
    @ScriptCallable
    public final CharSequence getTitle() {
        return myLocationFeature.getTitle();
    }

    @Override
    @ScriptCallable
    public final CharSequence getDescription() {
        return myLocationFeature.getDescription();
    }

    @Override
    @ScriptCallable
    public final void displayFeature() {
        myLocationFeature.displayFeature();
    }

    @Override
    public final BufferedGeometry getBufferedGeometry() {
        return buffGeom;
    }

    @Override
    @ScriptCallable
    public final Style getStyle() {
        // Built on first use with a blue outline, a 15 percent blue fill for the buffered area,
        // and collision detection off.
        if (style == null) {
            style = new Style();
            style.setStrokeColor("#0000FF");
            style.setStrokeWeight(1d);
            style.setStrokeOpacity(1d);
            style.setFillColor("#0000FF");
            style.setFillOpacity(0.15);
            style.supportsCollisionDetection = false;
        }
        return style;
    }

    @Override
    @ScriptCallable
    public final Style getFallbackStyle() {
        return null;
    }

    @Override
    public final boolean isCacheable() {
        // The position moves with each setLocation call, and the feature reports itself as not
        // cacheable.
        return false;
    }

}
