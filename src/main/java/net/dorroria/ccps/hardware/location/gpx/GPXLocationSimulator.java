package net.dorroria.ccps.hardware.location.gpx;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;

/**
 * Daemon thread that replays the GPX points in an endless loop as mock locations at a constant 8
 * m/s. It sleeps between points for the time that distance takes at that speed.
 */
public class GPXLocationSimulator extends Thread {

	/**
	 * A location to be re-emitted with random jitter, and how long to wait afterwards.
	 */
	public static final class TrackPointWithVariance {
		
		GPXMockLocation location;
		long waitTime;
		
		public TrackPointWithVariance(GPXMockLocation location, long waitTime) {
			this.location = location;
			this.waitTime = waitTime;
		}
		
	}
	
	/**
	 * The most recently constructed simulator, which is the one reset() acts on.
	 */
	private static GPXLocationSimulator inst;

	// Simulated movement speed in metres per second
	private static final double TIME_COEFFICIENT = 8.0;
	private static final int MAX_VARIANCE = 0;

	private static SecureRandom random = new SecureRandom();

	private GPX gpx;
	private GPXMockLocator locator;

	private int trackIndex = 0;
	private int trackSegIndex = 0;
	private int trackPointIndex = 0;
	private long lastReturnedTime;
	private GPXTrackPoint lastReturnedPoint = null;

	// At slow speeds, points are interpolated with a 1 sec delay. The
	// interpolated points are queued here to be taken by the "run" method at
	// the appropriate time.
	private LinkedList<GPXTrackPoint> interpolatedPoints = new LinkedList<GPXTrackPoint>();
	private LinkedList<TrackPointWithVariance> variancePoints = new LinkedList<TrackPointWithVariance>();
	
	/**
	 * Set before the thread starts so that reset() can ignore a simulator that was never started.
	 */
	private boolean started = false;

	public GPXLocationSimulator(GPX gpx, GPXMockLocator locator) {
		this.gpx = gpx;
		this.locator = locator;
		setName("GPXLocationSimulator");
		// Does not keep the JVM alive.
		setDaemon(true);

		inst = this;
	}

	/**
	 * Starts the simulation of locations
	 */
	@Override
	public synchronized void start() {
		started = true;
		super.start();
	}

	@Override
	public void run() {

		while (true) {

			synchronized (this) {

				// Queued jitter points take priority over advancing along the track.
				if (!variancePoints.isEmpty()) {
					
					TrackPointWithVariance p = variancePoints.removeFirst();
					
					double latVariance = random.nextDouble() * 20.0 - 15.0;
					double lonVariance = random.nextDouble() * 20.0 - 15.0;
					
					double newLat = p.location.lat + latVariance / 111319.49079327355;
					double newLon = p.location.lon + lonVariance / 111319.49079327355;
					
					double hVariance = p.location.accuracy;
					hVariance += Math.abs(latVariance) + Math.abs(lonVariance);
					
					GPXMockLocation location = new GPXMockLocation(newLat, newLon, p.location.altitude, p.location.bearing, (float) (random.nextDouble() * 1));
					location.accuracy = (float) hVariance;
					locator.locationUpdated(location);
					
					try {
						// wait() rather than sleep() releases the monitor, so reset() can lock and
						// wake the thread early. Interrupts and wake-ups are ignored.
						if (p.waitTime > 0)
							wait(p.waitTime);
					} catch (Throwable t) {
						// Ignored
					}
					continue;
				}
				
				GPXTrackPoint trackPoint;

				// Interpolated points come first. getPoint() is only used once the queue for the
				// current hop is drained.
				if (interpolatedPoints.isEmpty())
					trackPoint = getPoint();
				else
					trackPoint = interpolatedPoints.removeFirst();

				double lat = trackPoint.lat;
				double lon = trackPoint.lon;
				double altitude = trackPoint.ele;
				float bearing;
				float speed;

				if (lastReturnedPoint == null) {

					// The first location has no predecessor, so bearing and speed are reported as
					// 0.
					bearing = 0;
					speed = 0;

				} else {

					double oldLat = lastReturnedPoint.lat;
					double oldLon = lastReturnedPoint.lon;
					double distance = SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, oldLat, oldLon, lat, lon);

					// Elapsed wall-clock time since the previous location, so speed reflects how
					// long the wait actually lasted.
					double seconds = (System.currentTimeMillis() - lastReturnedTime) / 1000.0;

					speed = (float) (distance / seconds);

					double northOffset = lat - oldLat;
					double eastOffset = lon - oldLon;
					// atan2(north, east) measures counter-clockwise from east. 90 minus it gives
					// degrees clockwise from north, in [-90, 270). For example, moving due east
					// gives 0 rad, so the bearing is 90.
					double radian = Math.atan2(northOffset, eastOffset);

					bearing = 90 - (float) (radian * 180 / Math.PI);
				}

				lastReturnedPoint = trackPoint;

				GPXMockLocation location = new GPXMockLocation(lat, lon, altitude, bearing, speed);
				lastReturnedTime = location.getTime();

				locator.locationUpdated(location);

				// Being prepared to provide us with the next point...
				double nextLat;
				double nextLon;

				GPXTrackPoint nextPoint;

				// No interpolated points? Consume the next real GPX point and
				// note its indexes...
				if (interpolatedPoints.isEmpty()) {
					List<GPXTrack> tracks = gpx.tracks;
					List<GPXTrackSegment> trackSegments = tracks.get(trackIndex).trackSegments;
					List<GPXTrackPoint> trackPoints = trackSegments.get(trackSegIndex).trackPoints;

					// Advance point, then segment, then track, wrapping back to the first track
					// after the last.
					if (++trackPointIndex >= trackPoints.size()) {
						trackPointIndex = 0;

						if (++trackSegIndex >= trackSegments.size()) {
							trackSegIndex = 0;

							if (++trackIndex >= tracks.size())
								trackIndex = 0;
						}
					}

					nextPoint = getPoint();

				} else {

					// We'll hop onto the first object in the interpolated
					// points
					// list (NOT REMOVING IT)
					nextPoint = interpolatedPoints.getFirst();
				}

				nextLat = nextPoint.lat;
				nextLon = nextPoint.lon;

				double distance = SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, lat, lon, nextLat, nextLon);

				// Milliseconds at 8 m/s. For example, 40 m gives 5000 ms.
				long waitTime = (long) (distance / TIME_COEFFICIENT * 1000.0);

				// When no interpolated points are queued and the wait would
				// exceed one second, interpolate intermediate points...
				if (interpolatedPoints.isEmpty() && waitTime > 1000) {
					// One point per whole second of wait. For example, 5000 ms gives 5 points at
					// factors 1/6 to 5/6, so the hop becomes 6 steps of about 833 ms each.
					int numInterpolations = (int) (waitTime / 1000);

					for (int i = 0; i < numInterpolations; i++) {
						// Plus one as we take the first point outside the
						// interpolation scope
						double factor = (i + 1.0) / (numInterpolations + 1.0);

						double interpolatedLat = lat + (nextLat - lat) * factor;
						double interpolatedLon = lon + (nextLon - lon) * factor;
						double interpolatedEle = altitude + (nextPoint.ele - altitude) * factor;

						if (i == 0) {
							// Revise the waitTime for the resulting first
							// interpolated point.
							distance = SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, lat, lon, interpolatedLat, interpolatedLon);
							// Only the first step is waited here. Later steps get their wait from
							// the distance between consecutive queued points.
							waitTime = (long) (distance / TIME_COEFFICIENT * 1000);
						}

						GPXTrackPoint interpolatedPoint = new GPXTrackPoint();

						interpolatedPoint.lat = interpolatedLat;
						interpolatedPoint.lon = interpolatedLon;
						interpolatedPoint.ele = interpolatedEle;

						interpolatedPoints.addLast(interpolatedPoint);
					}

					// Adding the next point to complete the interpolated list
					interpolatedPoints.add(nextPoint);
				}
				
				// Variance points for realistic positioning impression
				if (waitTime > 500) {
					
					int numVariancePoints = (int) (random.nextDouble() * MAX_VARIANCE);
					
					if (numVariancePoints > 0) {
						
						long variancePointWait = waitTime / numVariancePoints;
						
						for (int i = 0; i < numVariancePoints; i++) {
							
							final TrackPointWithVariance p = new TrackPointWithVariance(location, variancePointWait);
							variancePoints.add(p);
						}
					}
				}

				try {
					// A zero-length hop still waits the one-second step, so repeated points do not spin.
					wait(waitTime > 0 ? waitTime : 1000);

				} catch (Throwable t) {
					// Ignored
				}
			}
		}
	}

	private GPXTrackPoint getPoint() {

		return gpx.tracks.get(trackIndex).trackSegments.get(trackSegIndex).trackPoints.get(trackPointIndex);
	}

	/**
	 * Returns this GPS simulator to the first track point in the GPX file,
	 * forgetting about all already travelled path points...
	 */
	@ScriptCallable
	public static void reset() {

		if (inst == null || !inst.started)
			return;

		synchronized (inst) {

			// lastReturnedPoint is kept, so the next speed and bearing are measured from the last
			// emitted point to the first track point.
			inst.trackPointIndex = 0;
			inst.trackSegIndex = 0;
			inst.trackIndex = 0;
			
			inst.interpolatedPoints.clear();
			inst.variancePoints.clear();
			
			// Cuts short the current wait so the restart takes effect immediately.
			inst.notifyAll();
		}
	}
}
