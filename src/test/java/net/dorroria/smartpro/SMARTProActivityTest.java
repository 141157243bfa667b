package net.dorroria.smartpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.dorroria.ccps.script.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMARTProActivityTest {

	@Test
	public void startShowsTheFirstScreenOfTheAppDefinition() throws Exception {
		SMARTProActivity activity = Host.start(null);
		String views = Host.dump(activity.getWindow().getDecorView());
		for (String text : new String[] {"\"SMARTPro\"", "\"Server\"", "\"User name\"", "\"Password\"", "\"Log in\""}) {
			assertTrue(text + " in\n" + views, views.contains(text));
		}
		assertTrue(views, views.contains("#singlePanel"));
	}

	@Test
	public void launchInstructionsReachTheScriptFunction() throws Exception {
		Host.start("file:///sdcard/Download/roads.geopackage");
		assertEquals("geopackage", Global.get("LaunchInstruction"));
		assertEquals("file:///sdcard/Download/roads.geopackage", Global.get("LaunchUrl"));

		Host.start("smartpro:sync:http://example.test/data.json");
		assertEquals("sync", Global.get("LaunchInstruction"));
		assertEquals("http://example.test/data.json", Global.get("LaunchUrl"));

		Host.start("file:///sdcard/Download/user.p12.igw");
		assertEquals("pkcs12", Global.get("LaunchInstruction"));
	}
}
