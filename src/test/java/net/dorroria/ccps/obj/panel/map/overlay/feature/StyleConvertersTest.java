package net.dorroria.ccps.obj.panel.map.overlay.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: feature styles read from and written to the SVG attribute form and the JSON form (GeoPackage style tables). */
@RunWith(RobolectricTestRunner.class)
public class StyleConvertersTest {

	@Test
	public void svgAndJsonStylesRoundTrip() throws Exception {
		Host.install();
		Class.forName("net.dorroria.ccps.CCPSActivity");
		Style svg = SVGStyleConverter.convert("stroke=\"#FF0000\" stroke-width=\"2.5\" fill=\"#00FF00\" fill-opacity=\"0.5\" image=\"7\"");
		assertEquals("#FF0000 2.5 #00FF00 0.5", svg.getStrokeColor() + " " + svg.getStrokeWeight() + " " + svg.getFillColor() + " " + svg.getFillOpacity());
		assertEquals("stroke-width=\"2.5\" stroke=\"#FF0000\" fill=\"#00FF00\" fill-opacity=\"0.5\" image=\"7\" ", SVGStyleConverter.convert(svg));
		// JSON keeps the dash pattern as numbers (not the array's identity) and the text colour under "textColour".
		svg.setDashPattern("4,2");
		svg.setTextColor("#0000FF");
		Style json = JSONStyleConverter.convert(JSONStyleConverter.convert(svg));
		assertArrayEquals(new float[] {4f, 2f}, json.getDashPattern(), 0f);
		assertEquals("#0000FF #FF0000 2.5", json.getTextColor() + " " + json.getStrokeColor() + " " + json.getStrokeWeight());
		// A dash pattern piece that is not a number becomes 1.
		svg.setDashPattern("4,x");
		assertArrayEquals(new float[] {4f, 1f}, svg.getDashPattern(), 0f);
	}
}
