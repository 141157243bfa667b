package net.dorroria.ccps.obj.panel.map.projection;

/**
 * Provide a projection converter.
 *
 */
public final class MercatorProjectionGeoPoint {


	/**
	 * Converts latitude to Mercator projection
	 *
	 * @param lat
	 *            latitude in degrees
	 * @return y in Mercator coordinates
	 */
	public static double convertLatToMercator(double lat){

		// degrees to radians, scaled by the WGS84 equatorial radius in metres
		double rad = lat * 0.017453292519943295;
		// y = R·ln((1 + sin φ) / cos φ). Latitude 0 gives 0; at ±90 the cosine is zero and y is
		// unbounded.
		return Math.log((1 + Math.sin(rad)) / Math.cos(rad)) * 6.378137E06;

	}

	/**
	 * Converts longitude to Mercator projection
	 *
	 * @param lon
	 *            longitude in degrees
	 * @return x in Mercator coordinates
	 */
	public static double convertLonToMercator(double lon){

        // x = R·λ in radians, so longitude 180 gives about 20037508.34 m.
        return 0.017453292519943295 * lon * 6.378137E06;

    }



}
