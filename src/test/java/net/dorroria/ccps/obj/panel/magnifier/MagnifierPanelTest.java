/*
 * Checks that a Magnifier overlay over a Label draws nothing while disabled, draws its loupe once
 * the script function "On" enables it and the finger moves, and clears again when the finger
 * lifts. The screen XML also defines "On", which must be called before the second set of moves.
 * Each check reads pixels back through drawn.
 */
package net.dorroria.ccps.obj.panel.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnifierPanelTest {

	/**
	 * Renders the view into a new ARGB_8888 bitmap, whose pixels start at 0, fully transparent,
	 * and counts the samples that were painted. Only every fourth pixel in each direction is
	 * sampled, so a 100 x 100 view gives 25 x 25 = 625 samples. Opaque black is 0xFF000000, which
	 * is not 0, so it still counts.
	 */
	private static int drawn(View view) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x += 4) {
			for (int y = 0; y < b.getHeight(); y += 4) {
				n += b.getPixel(x, y) != 0 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void loupeFollowsTheFingerOverTheListedWidgetsWhileEnabled() throws Exception {
		PanelScreens.show("<Screen id=\"Mag\"><LinearPanel id=\"page\" orientation=\"vertical\">"
				+ "<Overlay zindex=\"1\"><Magnifier id=\"mag\"><ZoomableWidgets><Text>small</Text></ZoomableWidgets></Magnifier></Overlay>"
				+ "<Widgets><Label id=\"small\"><Text><I18NString lang=\"en\">Fine print</I18NString></Text></Label></Widgets>"
				+ "</LinearPanel></Screen>"
				+ "<Function id=\"On\"><Script>Display:getComponent(\"mag\"):setEnabled(true);</Script></Function>");
		View loupe = (View) ((MagnifierPanel) Display.getComponent("mag")).getView();
		int x = loupe.getWidth() / 2;
		// The touch starts horizontally centred and 20 px above the loupe's bottom edge, and each
		// gesture then moves it 40 px to the right.
		int y = loupe.getHeight() - 20;
		long t = SystemClock.uptimeMillis();
		loupe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		loupe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 40, y, 0));
		Host.idle(300);
		assertEquals(0, drawn(loupe)); // disabled: nothing shown

		// No ACTION_UP has been sent yet, so the moves that follow continue the gesture that began
		// with the first ACTION_DOWN.
		Functions.callFunction("On");
		loupe.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y, 0));
		loupe.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, x + 40, y, 0));
		Host.idle(300);
		// More than 50 painted samples on the grid show that the loupe is drawn.
		assertTrue(drawn(loupe) > 50);
		loupe.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + 40, y, 0));
		Host.idle(300);
		assertEquals(0, drawn(loupe)); // lifted: the loupe goes away
	}
}
