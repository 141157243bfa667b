/*
 * Writes a two-point GPX track to mock.gpx in the app's files directory before the panel is shown.
 * It then checks that the locator factory returns a GPXMockLocator, that location is reported as
 * supported, and that the script listener receives a point from the track. The script is the same
 * pair as in the device locator test: "Start" registers a listener and starts the locator, and
 * "Moved" stores each location in Global.
 */
package net.dorroria.ccps.hardware.location.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPXMockLocatorTest {

	@Test
	public void mockGpxInFilesReplacesTheDeviceAndReplaysTheTrack() throws Exception {
		File gpx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mock.gpx");
		try (FileOutputStream out = new FileOutputStream(gpx)) {
			// The two track points are 45.0,-75.0 at elevation 70 and 45.0001,-75.0 at elevation
			// 71; the assertions below check the first point's coordinates.
			out.write(("<gpx><trk><trkseg><trkpt lat=\"45.0\" lon=\"-75.0\"><ele>70</ele></trkpt>"
					+ "<trkpt lat=\"45.0001\" lon=\"-75.0\"><ele>71</ele></trkpt></trkseg></trk></gpx>")
					.getBytes(StandardCharsets.UTF_8));
		}
		PanelScreens.show("<Function id=\"Start\"><Script>local l = LocatorFactory:getLocator();"
				+ " l:requestUpdates(FuntionLocationUpdatedListener:createListener(\"Moved\")); l:startLocator(\"HIGH\");"
				+ "</Script></Function>"
				+ "<Function id=\"Moved\"><Arg name=\"loc\"/><Script>Global:put(\"loc\", loc);</Script></Function>");
		assertTrue(LocatorFactory.getLocator() instanceof GPXMockLocator);
		assertTrue(DeviceCapabilities.isLocationSupported());
		Functions.callFunction("Start");
		Location first = null;
		// Replay is asynchronous, so the loop polls up to 40 times at 100 ms each (about 4 s) and
		// stops as soon as "Moved" has stored a location.
		for (int i = 0; i < 40 && first == null; i++) {
			Host.idle(100);
			first = (Location) Global.get("loc");
		}
		assertNotNull(first);
		assertEquals(45.0, first.getLatitude(), 0.001);
		assertEquals(-75.0, first.getLongitude(), 0.001);
	}
}
