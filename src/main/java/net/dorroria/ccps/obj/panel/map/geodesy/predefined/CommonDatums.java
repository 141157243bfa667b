/*
 * Defines the predefined datums as enum constants, currently only WGS84, each holding a display
 * name, a reference ellipsoid and an offset point in EPSG:4326. The accessors return the stored
 * fields unchanged.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Enum listing the predefined (default) datums.
 */
public enum CommonDatums implements Datum {

    WGS84("WGS84 (World Geodesic Datum)", CommonEllipsoids.WGS84, new Point(SRS.EPSG4326));

    private int code;
    private String name;
    private Ellipsoid ellipsoid;
    private Point wgs84offset;

    private CommonDatums(String name, Ellipsoid ellipsoid, Point wgs84Offset) {
        // Every constant gets code 4326, because the constructor takes no code argument.
        code = 4326;
        this.name = name;
        this.ellipsoid = ellipsoid;
        this.wgs84offset = wgs84Offset;
    }

    @Override
    public final int getCode() {
        return code;
    }

    @Override
    public final Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    @Override
    public final Point getWGS84Offset() {
        return wgs84offset;
    }
}
