package net.dorroria.ccps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.dorroria.ccps.parser.TestXml;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J1 on a tablet in portrait: the split layout shows its right screen alone, and back leads to the left one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port")
public class TabletPortraitTest {

	@Test
	public void showsRightScreenThenLeftOnBack() throws Exception {
		Host.install();
		TestXml.install();
		SMARTProActivity activity = Host.start(null);
		String v = Host.dump(activity.findViewById(R.id.singlePanel));
		assertTrue(v, v.contains("\"Welcome\"") && !v.contains("Side menu"));
		assertEquals("Home", AppContext.getLayout().getLastRenderedScreenId());
		activity.onBackPressed();
		Host.idle(500);
		v = Host.dump(activity.findViewById(R.id.singlePanel));
		assertTrue(v, v.contains("\"Side menu\""));
	}
}
