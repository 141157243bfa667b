package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

/**
 * The Centered UTM CRS.
 */
public final class CenteredUTM extends UTM {

    private static final long serialVersionUID = -4596960626285948966L;

    /**
     * Creates a new AUTO:42001 SRS centered around UTM coordinates with origin <code>lat</code>, <code>lon</code>.
     *
     * @param lat       the new CRS center latitude (in geodetic coordinates)
     * @param lon       the new CRS center longitude (in geodetic coordinates)
     */
    public CenteredUTM(double lat, double lon) {
        // Only latitudes above 0 count as north, so a center on the equator builds a southern CRS
        // with a false northing of ten million.
        super(CommonDatums.WGS84, 42001, lat > 0, lon);
    }
}
