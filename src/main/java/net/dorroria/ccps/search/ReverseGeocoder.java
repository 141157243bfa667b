/*
 * Reverse-geocodes a map location into a ReverseGeocodeResult through Android's Geocoder, within a
 * caller-given timeout. The location is converted to EPSG:4326 and its centroid is used. A
 * single-thread executor runs a lookup for one address, and the caller blocks on the FutureTask
 * until it finishes or the timeout passes. Null is returned when no geocoder is present, nothing
 * is found, the match's Vincenty distance from the point exceeds 200, or the lookup fails or times
 * out.
 */
package net.dorroria.ccps.search;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;

public class ReverseGeocoder {
	private static final Logger LOG = LoggerFactory.IMPL;

	@ScriptCallable
	public static ReverseGeocodeResult reverseGeocode(final Geometry location, final long timeout_ms) {
		// Any geometry is reduced to its centroid and handled by the Point overload.
		return reverseGeocode(location.getCentroid(), timeout_ms);
	}

	@ScriptCallable
	public static ReverseGeocodeResult reverseGeocode(final Point location, final long timeout_ms) {
		if (Geocoder.isPresent()) {
			// The converted point's Y is passed as latitude and its X as longitude, both for the
			// lookup and for the distance check.
			final Point geographic = Converter.convert(location, SRS.EPSG4326).getCentroid();

			ExecutorService executorService = Executors.newSingleThreadExecutor();

			try {
				final FutureTask<ReverseGeocodeResult> futureTask = new FutureTask<ReverseGeocodeResult>(new Callable() {
					@Override
					public final Object call()
							throws Exception {
						List<Address> addresses = new Geocoder(ActivityRegistry.getCurrentInstance()).getFromLocation(
								geographic.getY(),
								geographic.getX(),
								1
						);

						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							// An address without coordinates skips the distance check and is
							// accepted as is.
							if (address.hasLatitude() && address.hasLongitude()) {
								double latitude = address.getLatitude();
								double longitude = address.getLongitude();
								// discard results that lie too far from the requested point
								double distance = (SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84,
										geographic.getY(), geographic.getX(),
										latitude, longitude));
								if (distance > 200) {
									return null;
								}
							}

							return new ReverseGeocodeResult(address);
						}
						return null;
					}
				});
				executorService.execute(futureTask);

				// Blocks for up to timeout_ms. On a timeout the task is not cancelled; it is only
				// left to the executor's shutdown.
				return futureTask.get(timeout_ms, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				LOG.warn(ReverseGeocoder.class, "Timed out attempting to do the reverse geocode, returning null.", e);
			} catch (Exception e) {
				LOG.warn(ReverseGeocoder.class, "Failed to do the reverse geocode, returning null.", e);
			} finally {
				// shutdown does not interrupt a lookup that is still running; it only lets the
				// worker thread end once that lookup finishes.
				executorService.shutdown();
			}
		}
		return null;
	}
}
