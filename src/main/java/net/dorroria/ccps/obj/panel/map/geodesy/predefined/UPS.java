package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.CRSimpl;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.CommonParameters;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.PolarStereographic;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.Projection;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * The Universal Polar Stereographic system.
 * <p>
 * Projects polar coordinates with a polar stereographic projection centered
 * on the north or south pole.
 * </p>
 */
public final class UPS extends CRSimpl {

    private static final long serialVersionUID = 3296519781646303304L;

    /**
     * The polar stereographic projection shared by both poles.
     */
    private static final Projection projection = new PolarStereographic();

    /**
     * Returns the north and south pole UPS CRSs, keyed by their EPSG SRS names.
     */
    public static Map<String, CRS> generateUPS() {
        Map<String, CRS> poles = new HashMap<String, CRS>();
        CRS n = new UPS(CommonDatums.WGS84, true);
        CRS s = new UPS(CommonDatums.WGS84, false);
        // The keys are "EPSG:32661" for north and "EPSG:32761" for south, matching the strings
        // used in UTMCoordinate.getPoint.
        poles.put("EPSG:" + n.getCode(), n);
        poles.put("EPSG:" + s.getCode(), s);
        return poles;
    }

    public UPS() {
    }

    /**
     * Creates a UPS CRS for the given pole in the given datum.
     *
     * @param datum     the datum code to use for this UPS
     * @param northPole true for the north pole, false for the south pole
     */
    private UPS(Datum datum, boolean northPole) {
        super(datum);
        // These codes must match the literals in getSRSForPoint and UTMCoordinate.getPoint.
        epsgCode = northPole? 32661 : 32761;
        name = "UPS " + (northPole? "North" : "South");
        params.put(CommonParameters.CENTRAL_MERIDIAN, 0d);
        params.put(CommonParameters.LATITUDE_OF_ORIGIN, (northPole? 1d : -1d) * 81.114528D);
        // A false origin of 2,000,000 in both axes keeps coordinates positive on every side of the
        // pole.
        params.put(CommonParameters.ORIGIN_FALSE_EASTING, 2000000d);
        params.put(CommonParameters.ORIGIN_FALSE_NORTHING, 2000000d);
    }

    @Override
    public final Projection getProjection() {
        return projection;
    }

    /**
     * Get the SRS that corresponds to the given point.
     *
     * @param geo       point to check in geodetic coordinates
     * @return north pole if the latitude is higher than 0, south pole otherwise;
     *          both of them are independent of the longitude!
     */
    public static String getSRSForPoint(Point geo) {
        // Latitude 0 maps to the south pole here, while UTMCoordinate.setPoint treats 0 as north.
        return (geo.getY() > 0)? "EPSG:32661" : "EPSG:32761";
    }
}
