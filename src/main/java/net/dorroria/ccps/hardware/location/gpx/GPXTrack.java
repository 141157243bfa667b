/*
 * Ordered segments of one GPX track, filled in by the parser.
 */
package net.dorroria.ccps.hardware.location.gpx;

import java.util.ArrayList;
import java.util.List;

public final class GPXTrack {

	List<GPXTrackSegment> trackSegments = new ArrayList<GPXTrackSegment>();
}
