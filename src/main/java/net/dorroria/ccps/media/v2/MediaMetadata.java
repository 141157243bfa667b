package net.dorroria.ccps.media.v2;

import java.util.Date;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * Fields are package-private and filled inside this package; scripts can only set location. The
 * north values stay null when no heading was known.
 */
public final class MediaMetadata {

    Date date;
    Geometry location;
    int width; //pixel width of the image
    int height; //pixel height of the image
    Integer orientation; //EXIF orientation of the image
    public Float magneticNorth; //in degrees
    public Float trueNorth; //in degrees

    public MediaMetadata() {}

    @ScriptCallable
    public final Geometry getLocation() {
        return location;
    }

    @ScriptCallable
    public final void setLocation(Geometry location) {
        this.location = location;
    }

    @ScriptCallable
    public final Date getDate() {
        return date;
    }

    @ScriptCallable
    public final Float getMagneticNorth() {
        return magneticNorth;
    }

    @ScriptCallable
    public final Float getTrueNorth() {
        return trueNorth;
    }
}
