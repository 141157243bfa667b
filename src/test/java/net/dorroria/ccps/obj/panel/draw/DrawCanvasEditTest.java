/*
 * Reuses the draw-canvas screen with an extra OnEdit script, adds a point by tapping the reticle,
 * then edits that point. A long press on the point takes the feature out of the host overlay and
 * fires OnEdit. A 30 px drag of its vertex, followed by finishDrawing, puts one feature back. The
 * final check compares the point before and after: x must grow while y stays within 1e-6.
 */
package net.dorroria.ccps.obj.panel.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawCanvasEditTest {


	@Test
	public void pointIsAddedThenItsVertexIsDraggedInEditMode() throws Exception {
		// The replace puts OnEdit just before OnAdd inside the canvas's Actions element, so both
		// scripts end up in the markup.
		PanelScreens.show(DrawCanvasTest.SCREEN.replace("<OnAdd>", "<OnEdit><Script>Global:put(\"edited\", true);</Script></OnEdit><OnAdd>"));
		DrawCanvasPanel dc = (DrawCanvasPanel) Display.getComponent("dc");
		View view = (View) dc.getView();
		int w = view.getWidth();
		int h = view.getHeight();
		dc.setPointDrawMode();
		// A draw pass at the view's own size runs before the tap, so the tap at the centre hits
		// the reticle.
		view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))); // reticle at the centre
		DrawCanvasTest.tap(view, w / 2, h / 2);
		assertEquals(Boolean.TRUE, Global.get("added"));
		// After the point is added the canvas is back in draw mode None, so the next touches act
		// on the existing feature instead of adding another.
		assertEquals("None", dc.getDrawMode());
		// The host overlay is read directly to inspect its feature list, which the script
		// interface does not expose here.
		DrawCanvasHostOverlay host = (DrawCanvasHostOverlay) dc.drawCanvasHost;
		Point before = (Point) host.getDrawCanvasFeatures().get(0).getBufferedGeometry().getGeometry();

		long t = SystemClock.uptimeMillis(); // long press on the point starts editing it
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, w / 2, h / 2, 0));
		assertTrue(host.getDrawCanvasFeatures().isEmpty()); // taken out of the host while edited
		assertEquals(Boolean.TRUE, Global.get("edited"));
		t = SystemClock.uptimeMillis(); // drag the selected vertex 30 px right
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
		// Moves at 10, 20 and 30 px with event times t+10 to t+30 carry the selected vertex step
		// by step to w/2 + 30 at the same height.
		for (int dx = 10; dx <= 30; dx += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, w / 2 + dx, h / 2, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, w / 2 + 30, h / 2, 0));
		// The idle drains posted touch handling before finishDrawing returns the edited feature to
		// the host.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		dc.finishDrawing();
		assertEquals(1, host.getDrawCanvasFeatures().size());
		Point after = (Point) host.getDrawCanvasFeatures().get(0).getBufferedGeometry().getGeometry();
		assertTrue(before + " -> " + after, after.getX() > before.getX() && Math.abs(after.getY() - before.getY()) < 1e-6);
	}
}
