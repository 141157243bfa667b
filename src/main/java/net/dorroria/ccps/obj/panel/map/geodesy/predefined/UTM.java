package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.CRSimpl;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.CommonParameters;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.Projection;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.TransverseMercator;
import net.dorroria.ccps.obj.panel.map.geodesy.util.GeodesyUtils;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * The <i>Universal Transverse Mercator</i> CRS.
 * <p>
 * This CRS will project coordinates to one of the 120 UTM zones around the globe:
 * </p>
 * <ul>
 *   <li>UTM grid zones (1-60) are 6&deg; wide.</li>
 *   <li>The central meridian for zone 1 is 177&deg;W</li>
 *   <li>The central meridian for zone 60 is 177&deg;E</li>
 *   <li>UTM Zones are numbered from west to east starting at the 180th meridian</li>
 *   <li>The scale factor at origin is the same for all UTM grid zones (0.9996)</li>
 *   <li>AUTO:42001 supports projections centered on an arbitrary meridian</li>
 * </ul>
 *
 * <strong>Code regions</strong>
 * <ul>
 * <li>EPSG:326xx reserved for the Northern Hemisphere.</li>
 * <li>EPSG:327xx is reserved for the Southern Hemisphere.</li>
 * </ul>
 */
public class UTM extends CRSimpl {

    private static final long serialVersionUID = -9138346080045891694L;

    /**
     * The projection associated to all UTM coordinates.
     */
    private static final Projection projection = new TransverseMercator();

    public UTM() {
        epsgCode = 42001;
    }

    /**
     * Creates a new UTM coordinate system for the given zone and hemisphere.
     *
     * @param datum         the datum to use for this CRS
     * @param epsg          the EPSG code offset to use
     * @param zone          the UTM zone to use
     * @param northHemi     true if the projection should be in the Northern Hemisphere, false otherwise
     */
    private UTM(Datum datum, int epsg, int zone, boolean northHemi) {
        // Sets the central meridian from the zone. For example, zone 1 gives -177, zone 31 gives 3
        // and zone 60 gives 177.
        this(datum, epsg + zone, northHemi, getUTMZoneCenterLon(zone));
        name = "UTM Zone " + zone + " " + (northHemi? "N" : "S");
    }

    /**
     * Creates a new UTM coordinate reference system with the given <i>central meridian</i>.
     *
     * @param datum         the datum to use for this CRS
     * @param epsg          the EPSG code to use
     * @param northHemi     true if the projection should be in the Northern Hemisphere, false otherwise
     * @param centerLon     the center longitude for the projection
     */
    protected UTM(Datum datum, int epsg, boolean northHemi, double centerLon) {
        super(datum);
        this.epsgCode = epsg;
        params.put(CommonParameters.CENTRAL_MERIDIAN, centerLon);
        params.put(CommonParameters.LATITUDE_OF_ORIGIN, 0d);
        params.put(CommonParameters.ORIGIN_FALSE_EASTING, 500000d);
        // The southern false northing of ten million keeps southern northings positive, which
        // matches the 0 to 1e7 range in UTMCoordinate.setNorthing.
        params.put(CommonParameters.ORIGIN_FALSE_NORTHING, (northHemi)? 0d : 1.e7);
        params.put(CommonParameters.SCALE_FACTOR_AT_ORIGIN, 0.9996d);
    }

    /**
     * Returns a map of the 120 UTM zone CRSs plus the AUTO:42001 CRS, keyed by SRS name.
     */
    public static Map<String, CRS> generateUTM() {
        Map<String, CRS> zones = new HashMap<String, CRS>();
        // Builds codes 32601 to 32660 for the north and 32701 to 32760 for the south.
        for(int i = 1; i <= 60; i++) {
            CRS crs = new UTM(CommonDatums.WGS84, 32600, i, true);
            zones.put("EPSG:" + crs.getCode(), crs);
            crs = new UTM(CommonDatums.WGS84, 32700, i, false);
            zones.put("EPSG:" + crs.getCode(), crs);
            // Every pass writes the same "AUTO:42001" key, so the map ends with 121 entries.
            crs = new UTM();
            zones.put("AUTO:" + crs.getCode(), crs);
        }

        return zones;
    }

    /**
     * All UTM zones use the TransverseMercator projection,
     * where the central meridian (center of the zone) and false
     * northing vary from zone to zone.
     */
    @Override
    public final Projection getProjection() {
        return projection;
    }

    /**
     * Returns the SRS corresponding to the given point, based on its coordinates.
     *
     * @param p         the point to check, in geodetic coordinates
     * @return the SRS as "EPSG:" + zoneCode
     */
    public static String getSRSForPoint(Point p) {
        final double y = p.getY();
        return getSRSFromZone(getUTMZone(y, p.getX()), y >= 0);
    }

    /**
     * Returns the code of the UTM zone as "EPSG:" + epsgCode.
     *
     * @param zone      the zone number in [1, 60]
     * @param isNorth   true if the zone is in the northern hemisphere, false otherwise
     */
    public static String getSRSFromZone(int zone, boolean isNorth) {
        // For example, zone 33 gives "EPSG:32633" in the north and "EPSG:32733" in the south. The
        // zone is not range-checked here.
        return "EPSG:" + ((isNorth? 32600 : 32700) + zone);
    }

    /**
     * Gets the zone number for this SRS; does not allow for zone 0 since there's no CRS for 0!
     *
     * @param zone      the srs identifying the zone and hemisphere
     * @return the zone number, positive in the northern hemisphere and negative in the southern
     *          hemisphere, or 0 if the SRS is not a UTM zone
     */
    public static int getZoneFromSRS(String zone) {
        // For example, EPSG:32633 gives 33 and EPSG:32733 gives -33.
        int zoneid = GeodesyUtils.getEPSGCode(zone);
        if(zoneid >= 32601 && zoneid <= 32660)
            return zoneid - 32600;
        else if(zoneid >= 32701 && zoneid <= 32760)
            return 32700 - zoneid;
        else
            return 0;
    }

    /**
     * Calculates the longitude of the central meridian of the given UTM zone.
     *
     * @param zone      the zone number
     */
    public static double getUTMZoneCenterLon(int zone) {
        // Zone 31 is centered on 3E, and each zone steps 6 degrees from there.
        return (zone - 31) * 6 + 3;
    }

    /**
     * Gets the valid position for the zone according to the position.
     *
     * @param lon     in geodetic coordinates
     * @param lat     in geodetic coordinates
     */
    public static int getUTMZone(double lat, double lon) {
        // Applies the zone exceptions for latitudes 56 to 64 and 72 to 84
        int expectedZone;
        // Both 180 and -180 map to zone 60. The formula would otherwise give zone 61 for 180.
        if(Math.abs(lon) == 180)
            expectedZone = 60;
        else {
            // For example, lon 10 gives 1 + 190 / 6 = 32.
            expectedZone = 1 + (int) ((180 + lon) / 6);
            if(lat >= 72 && lat <= 84) {
                // zoneCM is the western edge of the zone, for example 6 for zone 32.
                final int zoneCM = (expectedZone - 31) * 6;
                // Between 72 and 84 the even zones 32, 34 and 36 are split between their
                // neighbours. For example, lon 8 gives zone 31 and lon 10 gives zone 33.
                if((expectedZone == 32 || expectedZone == 34 || expectedZone == 36))
                    expectedZone = lon - zoneCM < 3? expectedZone - 1 : expectedZone + 1;
            } else if(lat >= 56 && lat < 64) {
                // Between 56 and 64 this widens zone 32 westward. For example, lon 5 gives zone 31
                // before the increment and 32 after.
                if(lon > 3 && lon < 6) {
                    expectedZone++;
                }
            }
        }

        return expectedZone;
    }
}
