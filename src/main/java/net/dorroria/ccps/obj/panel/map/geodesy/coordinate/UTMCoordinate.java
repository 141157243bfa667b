package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Universal Transverse Mercator Coordinate.
 * <p>
 * Supports regular northing/easting as well as zone/band notation.
 * Can also represent Universal Polar Stereographic (UPS) coordinates.
 */
public class UTMCoordinate extends CoordinateImpl {

    private static final long serialVersionUID = -6230000759428588538L;
    private static final String[] UTM_ALPHABET = {"C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X"};

    private boolean isNorthernHemisphere;
    private int zone;
    private double easting, northing;


    /**
     * Returns the letter representation of the latitude zone for the given coordinates.
     *
     * @throws IllegalArgumentException   if the given latitude is outside of the range [-90, 90]
     */
    public static String getLatZone(double lat, double lon) {
        // Checked first so the band index below cannot go negative.
        if(lat < -90 || lat > 90)
            throw new IllegalArgumentException("Latitude " + lat + " does not correspond to any UTM/UPS zone.");

        String band;
        // Polar caps use UPS letters chosen by the sign of longitude only. Longitude 0 counts as
        // east, giving B or Z.
        if(lat > 84 || lat < -80) {
            if(lat > 0)
                band = lon < 0? "Y" : "Z";
            else
                band = lon < 0? "A" : "B";
        } else if(lat >= 72 && lat <= 84) {
            band = "X";
        } else
            band = UTM_ALPHABET[(int) ((80 + lat) / 8)];

        return band;
    }

    /**
     * Returns true if the given zone letter is in the northern hemisphere,
     * false otherwise.
     *
     */
    public static final boolean isNorthernHemisphere(String zone) {
        if(zone.equals("A") || zone.equals("B"))
            return false;
        if(zone.equals("Y") || zone.equals("Z"))
            return true;
        // bands C to M (the first ten letters) lie in the southern hemisphere
        int i = 0;
        // The match is case-sensitive. A letter not in the table leaves i at 20, so the method
        // returns true.
        for(String c : UTM_ALPHABET) {
            if(c.equals(zone))
                break;
            i++;
        }
        // Index 10 is "N", the first band north of the equator.
        return i >= 10;
    }

    /**
     * Returns the index in the latitude zone array that corresponds to the given alpha zone.
     * 
     * @param alpha  the latitude zone letter corresponding to the index in the zone array.
     * @return the index in the latitude zone array.
     * @throws IllegalArgumentException     if the zone is not a valid UTM latitude zone.
     */
    public static int getLatZoneIndex(String alpha) throws IllegalArgumentException {
    	for(int i = 0; i < UTM_ALPHABET.length; i++) {
    		if(UTM_ALPHABET[i].equalsIgnoreCase(alpha))
    			return i;
    	}
    	throw new IllegalArgumentException("Latitude zone " + alpha + " does not correspond to any UTM latitude band.");
    }

    /**
     * Creates a UTM coordinate with default precision.
     */
    public UTMCoordinate() {
    	// Default precision is 2. The hemisphere field defaults to false, so a new coordinate is
    	// southern, zone 1.
    	this(2);
    }

    /**
     * Creates a UTM Coordinate with the given precision.
     */
    public UTMCoordinate(int precision) {
    	super(precision, CommonDatums.WGS84);
    	zone = 1;
    	northing = easting = 0;
    }

    /**
     * Returns the zone number.
     * 
     * @return the zone number.
     */
    public int getZone() {
        return zone;
    }

    /**
     * Returns true if this coordinate is in the northern hemisphere,
     * false otherwise.
     */
    public boolean isNorthernHemisphere() {
        return isNorthernHemisphere;
    }

    /**
     * Returns the value of the northing coordinate.
     */
    public double getNorthing() {
        return northing;
    }

    /**
     * Returns the value of the easting coordinate.
     */
    public double getEasting() {
        return easting;
    }
    
    /**
     * Returns the northing coordinate as a string, formatted using the precision
     * of this coordinate.
     */
    public String getNorthingString() {
    	return applyPrecision(getNorthing());
    }
    
    /**
     * Returns the easting coordinate as a string, formatted using the precision
     * of this coordinate.
     */
    public String getEastingString() {
    	return applyPrecision(getEasting());
    }

    public void setPolar() {
        zone = -1;
    }

    /**
     * Sets the UTM zone; -1 and 0 both mark the coordinate as polar.
     * 
     * @param zone  the UTM zone to set.
     * @throws IllegalArgumentException     if the UTM zone is not -1, 0 or in the range 1 to 60.
     */
    public void setZone(int zone) {
        // -1 and 0 are both stored as -1, which is the only value isPolar() tests.
        if(zone == -1 || zone == 0)
            setPolar();
        else if(zone > 0 && zone <= 60)
            this.zone = zone;
        else
            throw new IllegalArgumentException("UTM zones must be from 1 to 60");
    }

    /**
     * Sets whether the coordinate is in the northern hemisphere.
     */
    public void setNorthernHemisphere(boolean northern) {
        isNorthernHemisphere = northern;
    }

    /**
     * Sets the northing of the coordinate.
     * 
     * @param northing  the northing value to set.
     * @throws IllegalArgumentException     if the northing is less than zero or greater than ten million.
     */
    public void setNorthing(double northing) {
        if(northing < 0 || northing > 10000000)
            throw new IllegalArgumentException("Invalid northing: + " + northing + ". Can't be less than zero or greater than ten million.");
        this.northing = northing;
    }

    /**
     * Sets the easting of the coordinate.
     * 
     * @param easting   the easting value to set.
     * @throws IllegalArgumentException     if the easting is less than zero.
     */
    public void setEasting(double easting) {
        if(easting < 0)
            throw new IllegalArgumentException("Negative eastings are disallowed.");
        this.easting = easting;
    }

    /**
     * Gets the point representation of this coordinate in UTM.
     *
     * @return the point in UTM, or in UPS if the coordinate is polar
     */
    public Point getPoint() {
        Point point;
        // Polar points use the UPS north or south SRS, and the zone number is ignored.
        if(isPolar())
            point = new Point(SRS.valueOf(isNorthernHemisphere? "EPSG:32661" : "EPSG:32761"));
        else {
             point = new Point(SRS.valueOf(UTM.getSRSFromZone(getZone(), isNorthernHemisphere())));
        }
        point.setX(getEasting());
        point.setY(getNorthing());
        return point;
    }


    /**
     * Set this UTM coordinate using an existing point and a geodetic(!!) point.
     * THIS ASSUMES THAT THE INPUT POINT WILL BE IN UTM!
     *
     * @param point      a point in UTM
     * @param geodetic   a geodetic point to (maybe) determine zone and hemisphere
     */
    public void setPoint(Point point, Point geodetic) {
        // Beyond 84N or 80S the coordinate is stored as polar (UPS), so the zone is not read from
        // the SRS.
        if(geodetic.getY() > 84 || geodetic.getY() < -80)
            setPolar();
        else {
            // Positive in the north and negative in the south, or 0 when the SRS is not a UTM
            // zone. In that case setZone(0) below marks the coordinate as polar.
            int zoneHemi = UTM.getZoneFromSRS(point.getSrs().toString());
            setZone(Math.abs(zoneHemi));
        }

        setNorthing(point.getY());
        setEasting(point.getX());

        // assume no incompatibilities
        setNorthernHemisphere(geodetic.getY() >= 0);
    }

    /**
     * Returns true if this coordinate can be represented with the Universal Polar Stereographic system,
     * false otherwise.
     */
    public boolean isPolar() {
    	return zone == -1;
    }

    /**
     * Returns the zone band for this coordinate, if there is one, based on the current latitude.
     *
     * @return if is polar: A, B, Y, Z; else: [C-X]
     */
    public String getBand() {
        // Projects to geodetic on every call, so the band always follows the current easting,
        // northing and zone.
        Point pt = (Point) ProjectionManager.toGeodetic(getPoint());
        return getLatZone(pt.getY(), pt.getX());
    }

    @Override
    public String toString() {
    	// Polar coordinates print no zone number. Otherwise the zone and band come first, then
    	// easting and northing.
    	return (isPolar()? "" : getZone()) + getBand() + " " + getEastingString() + " " + getNorthingString();
    }

    /**
     * Returns an html representation of a northing/easting UTM coordinate, converting spaces
     * with <code>&amp;nbsp;</code> to disallow wrapping of the coordinate display.
     */
    @Override
    public String toHtml() {
        return toString().replace(" ", "&nbsp;");
    }

    @Override
    public boolean equals(Object o) {
    	return o == this || o instanceof UTMCoordinate && o.hashCode() == this.hashCode();
    }

    @Override
    public Object clone() {
        UTMCoordinate coord = new UTMCoordinate();
        coord.easting = easting;
        coord.northing = northing;
        coord.isNorthernHemisphere = isNorthernHemisphere;
        coord.zone = zone;
        coord.precision = precision;
        // When bias refers to this object it is not cloned, because calling bias.clone() would
        // re-enter this method forever.
        if(bias != this)
            coord.bias = (Coordinate) bias.clone();

        return coord;
    }

    @Override
    public int hashCode() {
    	int result = 2871;
    	result += isNorthernHemisphere? 0 : 1;
    	result = 29*result + zone;
    	result = 29*result + precision;
    	// Doubles are hashed through their string form, so values with different text, such as 0.0
    	// and -0.0, hash differently.
    	result = 29*result + Double.toString(easting).hashCode();
    	result = 29*result + Double.toString(northing).hashCode();
    	// The same self-reference guard as in clone(), which keeps hashCode from recursing.
    	if(bias != this)
    		result = 29*result + bias.hashCode();
    	return result;
    }

    public String getAutoSRS() {
        return "AUTO:42001";
    }
}
