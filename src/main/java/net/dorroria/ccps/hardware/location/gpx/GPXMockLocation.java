/*
 * Holds one simulated position that GPXLocationSimulator builds and GPXMockLocator passes to its
 * listeners. The fields are package-visible so the simulator can read latitude, longitude and
 * accuracy, and can overwrite accuracy after construction. Accuracy starts at 5 and time at the
 * wall-clock milliseconds of construction. Both bearing getters and the true-north getter return
 * the same stored bearing.
 */
package net.dorroria.ccps.hardware.location.gpx;

import net.dorroria.ccps.hardware.location.Location;

public final class GPXMockLocation implements Location {

	double lat;
	double lon;
	float accuracy;
	double altitude;
	float bearing;
	private float speed;

	long time;

	public GPXMockLocation(double lat, double lon, double altitude, float bearing, float speed) {

		this.lat = lat;
		this.lon = lon;
		this.accuracy = 5f;

		this.altitude = altitude;
		this.bearing = bearing;
		this.speed = speed;

		// The simulator reads this time back as the start of its next speed calculation.
		this.time = System.currentTimeMillis();
	}

	@Override
	public final float getAccuracy() {
		return accuracy;
	}

	@Override
	public final double getAltitude() {
		return altitude;
	}

	@Override
	public final float getBearing() {
		return bearing;
	}

	@Override
	public final float getBearing(Float azimuth) {
		return bearing;
	}

	@Override
	public final double getLatitude() {
		return lat;
	}

	@Override
	public final double getLongitude() {
		return lon;
	}

	@Override
	public final String getProvider() {
		return "GPX Mock Locator";
	}

	@Override
	public final float getSpeed() {
		return speed;
	}

	@Override
	public final long getTime() {
		return time;
	}
	
	@Override
	public final void setTime(long time) {
		this.time = time;
	}

	@Override
	public final float getTrueNorthBearing() {
		return bearing;
	}

	@Override
	public final void setTrueNorthBearing(float trueNorth) {
	}

}
