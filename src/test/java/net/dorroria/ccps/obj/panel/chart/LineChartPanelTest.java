/*
 * Builds a typed chart panel and an untyped one, sets the typed chart's title and axis labels by
 * script, and gives it a value callback. The callback returns linearly rising samples and records
 * how many it was asked for. The chart is then drawn into a 400 x 300 bitmap in native graphics
 * mode. Single pixels are probed: the top-left corner must be white, a point near the right edge
 * must be the area colour and a point further left at the same height must be the sky colour.
 */
package net.dorroria.ccps.obj.panel.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.function.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineChartPanelTest {

	@Test
	public void drawsTheProfileAsAnAreaOverTheAxes() throws Exception {
		PanelScreens.show("<Screen id=\"Chart\"><ChartPanel id=\"chart\" type=\"line\"/></Screen>"
				+ "<Screen id=\"Untyped\"><ChartPanel id=\"untyped\"/></Screen>"
				+ "<Function id=\"Labels\"><Script>local c = Display:getComponent(\"chart\"); c:setTitleLabel(\"Profile\");"
				+ " c:setXAxisLabel(\"Distance\"); c:setYAxisLabel(\"Elevation\");</Script></Function>");
		Functions.callFunction("Labels");
		LineChartPanel chart = (LineChartPanel) Display.getComponent("chart");
		assertTrue(((Screen) AppContext.getScreen("Untyped")).getPanel() instanceof LineChartPanel); // line is the default type
		// A one-element array lets the anonymous callback write the requested sample count where
		// the test can read it afterwards.
		final int[] asked = new int[1];
		chart.setChartValueCallback(new ChartValueCallback() { // a rising profile, as the elevation data gives
			@Override
			public long[] getValues(int samples) {
				asked[0] = samples;
				long[] v = new long[samples];
				for (int i = 0; i < samples; i++) {
					// The values run 100, 101, … 179 for 80 samples, rising by one each, so the
					// filled area is higher on the right.
					v[i] = 100 + i;
				}
				return v;
			}

			@Override
			public long getXAxisMax() {
				// A fixed x-axis maximum of 1000 sets the range the samples are spread across.
				return 1000;
			}
		});
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		((View) chart.getView()).draw(new Canvas(bitmap));
		assertEquals(80, asked[0]); // one sample per 5 px
		assertEquals(0xFFFFFFFF, bitmap.getPixel(2, 2));
		int area = 0xFF993300;
		int sky = 0xFF99CCFF;
		// the area rises to the right: low on the left, up to the top on the right
		assertTrue(Integer.toHexString(bitmap.getPixel(385, 80)), bitmap.getPixel(385, 80) == area);
		assertTrue(Integer.toHexString(bitmap.getPixel(120, 80)), bitmap.getPixel(120, 80) == sky);
	}
}
