/*
 * Track points of one segment, kept in document order.
 */
package net.dorroria.ccps.hardware.location.gpx;

import java.util.ArrayList;
import java.util.List;

public final class GPXTrackSegment {

	List<GPXTrackPoint> trackPoints = new ArrayList<GPXTrackPoint>();
}
