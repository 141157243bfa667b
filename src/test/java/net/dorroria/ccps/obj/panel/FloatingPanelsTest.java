/*
 * Builds a screen whose vertical linear panel holds a colour picker and an arc menu as overlays,
 * plus an ordinary label, and checks that each overlay view sits in a window other than the
 * activity's own. It then drives both overlays. A script function sets the picker colour. A
 * synthetic long-press-and-slide gesture on the arc menu must show the item's text while hovering
 * and run its OnPress script only on lift. The global key "arc" carries the result from the XML
 * script to the assertions.
 */
package net.dorroria.ccps.obj.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatingPanelsTest {

	/**
	 * Wraps a resource name in the given element, so the menu item gets both an Image and a
	 * HoverImage without repeating the markup.
	 */
	private static String img(String tag, String name) {
		return "<" + tag + "><Resource>" + name + "</Resource></" + tag + ">";
	}

	private static final String APP = "<Screen id=\"Float\"><LinearPanel id=\"base\" orientation=\"vertical\">"
			+ "<Overlay zindex=\"2\"><ColorPicker id=\"cp\"/></Overlay>"
			+ "<Overlay zindex=\"1\"><ArcMenuPanel id=\"arc\"><ArcMenuItem id=\"photo\">"
			+ "<Actions><OnPress><Script>Global:put(\"arc\", \"photo\");</Script></OnPress></Actions>"
			+ "<Text><I18NString lang=\"en\">Photo</I18NString></Text>" + img("Image", "camera_take_photo")
			+ img("HoverImage", "camera_record_video") + "</ArcMenuItem></ArcMenuPanel></Overlay>"
			+ "<Widgets><Label id=\"under\"><Text><I18NString lang=\"en\">Under</I18NString></Text></Label></Widgets>"
			+ "</LinearPanel></Screen>"
			+ "<Function id=\"Pick\"><Script>Display:getComponent(\"cp\"):setColor(\"#ff00ff00\");</Script></Function>";

	@Test
	public void overlaysFloatInTheirOwnWindowsAndWork() throws Exception {
		SMARTProActivity activity = PanelScreens.show(APP);
		View picker = (View) ((Panel) Display.getComponent("cp")).getView();
		View arc = (View) ((Panel) Display.getComponent("arc")).getView();
		View main = activity.getWindow().getDecorView();
		assertTrue(picker.isAttachedToWindow() && arc.isAttachedToWindow());
		// A root view different from the decor view shows the overlay was attached to a separate
		// window rather than added into the activity's view tree.
		assertNotSame(main, picker.getRootView());
		assertNotSame(main, arc.getRootView());

		Functions.callFunction("Pick");
		assertEquals("#ff00ff00", ((ColorPickerPanel) Display.getComponent("cp")).getColor());
		// a colour with a low alpha byte keeps its leading zeros
		((ColorPickerPanel) Display.getComponent("cp")).setColor("#0800ff00");
		// Reading the same string back checks that the getter formats the colour without dropping
		// the zero in front of the small alpha value.
		assertEquals("#0800ff00", ((ColorPickerPanel) Display.getComponent("cp")).getColor());

		// long press, slide up onto the item fanned out 120 px above, lift: the item's OnPress runs
		int x = arc.getWidth() / 2;
		// The start point is 60 px below the arc view's centre, so the moves to y - 60 and y - 120
		// pass the centre and end 60 px above it; for a 400 px tall view that is 260, then 200,
		// then 140.
		int y = arc.getHeight() / 2 + 60;
		long t = SystemClock.uptimeMillis();
		arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling the main looper 800 ms with the finger still down lets the long-press timeout
		// elapse, so the menu fans out before any move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		t = SystemClock.uptimeMillis();
		arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - 60, 0));
		arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - 120, 0));
		// While the finger is still down, the hovered item's text is in the dumped tree but its
		// OnPress has not run, so the global is still unset.
		String label = Host.dump(arc);
		assertTrue(label, label.contains("\"Photo\""));
		assertNull(Global.get("arc"));
		arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y - 120, 0));
		// The idle after lift gives posted work time to run before the global is read.
		Host.idle(200);
		assertEquals("photo", Global.get("arc"));
	}
}
