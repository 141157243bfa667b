/*
 * One track point: parsed latitude and longitude, plus elevation, which stays 0 without an ele
 * element.
 */
package net.dorroria.ccps.hardware.location.gpx;

public final class GPXTrackPoint {

	double lat;
	double lon;
	double ele;
}
