/*
 * Supplies locations by replaying a GPX file instead of real hardware. Construction parses the
 * stream with GPXParser and at once starts a GPXLocationSimulator thread, which calls
 * locationUpdated with each simulated position. Those positions are dropped until startLocator
 * enables the locator, and dropped again after stopLocator. Accepted positions become the best
 * known location and go out to every location listener and every azimuth listener.
 */
package net.dorroria.ccps.hardware.location.gpx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.AzimuthUpdatedListener;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocationUpdatedListener;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.log.LoggerFactory;

public class GPXMockLocator extends Locator {

	private boolean locatorEnabled = false;

	private Location location;

	private GPXLocationSimulator gpxSim;

	public GPXMockLocator(final File gpxFile) {
		InputStream is=null;
		try {
			is = new FileInputStream(gpxFile);
			init(is);
		} catch (final IOException e) {
			// A missing or unreadable file is only logged: init never runs, so no simulator is
			// created and getBestKnownLocation stays null.
			LoggerFactory.IMPL.error(GPXMockLocator.class, e.getMessage(), e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (final IOException e) {
					LoggerFactory.IMPL.error(GPXMockLocator.class, e.getMessage(), e);
				}
		}
	}

	public GPXMockLocator(final InputStream is) {
		init(is);
	}

	private void init(final InputStream is) {
		GPX gpx = GPXParser.parseGpxStream(is);
		gpxSim = new GPXLocationSimulator(gpx, this);
		gpxSim.start();
	}

	@Override
	public final Location getBestKnownLocation() {
		return location;
	}

	@Override
	public void forgetLocation() {  }

	final void locationUpdated(Location location) {

		// The check comes before the store, so a disabled locator keeps its previous best known
		// location.
		if (!locatorEnabled)
			return;

		this.location = location;

		synchronized (this) {
			for (LocationUpdatedListener listener : locationUpdatedListeners) {
				listener.locationUpdated(location);
			}
		}

		synchronized (azimuthUpdatedListeners) {
			for (AzimuthUpdatedListener listener : azimuthUpdatedListeners) {
				listener.azimuthUpdated(location.getBearing());
			}
		}
	}

	@Override
	public void setManualLocation(Location location) {  }

	@Override
	@ScriptCallable
	public void startLocator(String accuracy) {
		this.locatorEnabled = true;
	}

	@ScriptCallable
	public void stopLocator() {
		this.locatorEnabled = false;
	}

}
