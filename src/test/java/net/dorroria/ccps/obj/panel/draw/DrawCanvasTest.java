/*
 * Defines the shared screen, an image panel with a DrawCanvas overlay whose converter is set by
 * OnLoad, and tests region drawing with undo and redo. Taps at three corners, each later corner
 * tapped twice, build a three-point ring. Two undos drop one vertex and two redos bring it back
 * with nothing left to redo. A second drawing shows that reset clears the redo history.
 * DrawCanvasEditTest also uses the screen and the tap helper.
 */
package net.dorroria.ccps.obj.panel.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawCanvasTest {

	/**
	 * Package-private so DrawCanvasEditTest can insert its OnEdit script into this markup.
	 */
	static final String SCREEN = "<Screen id=\"Draw\"><ImagePanel id=\"img\" minZoom=\"0.5\" maxZoom=\"4\">"
			+ "<Actions><OnLoad><Script>local dc = Display:getComponent(\"dc\"); self:setDrawCanvas(dc);"
			+ " dc:setDrawCanvasConverter(ObjectUtils:createObject(\"BasicMapDrawCanvasConverter\"));</Script></OnLoad></Actions>"
			+ "<Overlay zindex=\"1\"><DrawCanvas id=\"dc\"><Actions><OnAdd><Script>Global:put(\"added\", true);"
			+ "</Script></OnAdd></Actions></DrawCanvas></Overlay>"
			+ "<Image><Resource>image_placeholder</Resource></Image></ImagePanel></Screen>";

	@Test
	public void drawsRegionAndUndoesIt() throws Exception {
		PanelScreens.show(SCREEN);
		DrawCanvasPanel dc = (DrawCanvasPanel) Display.getComponent("dc");
		View view = (View) dc.getView();
		dc.setRegionDrawMode();
		view.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888))); // reticle at (400,400)
		tap(view, 400, 400); // picks up the reticle and places the first vertex
		// Each later vertex takes two taps at the same spot; the pairs at (700,400) and (700,700)
		// add two vertices, for three points in all.
		tap(view, 700, 400);
		tap(view, 700, 400);
		tap(view, 700, 700);
		tap(view, 700, 700);
		assertEquals(3, dc.getPoints().size());
		assertTrue(dc.getGeometry() instanceof LinearRing);
		assertTrue(dc.canUndo());
		dc.undo(); // the confirming tap on the last vertex
		dc.undo();
		// The two undos, the confirming tap and then the vertex, bring the count from 3 to 2.
		assertEquals(2, dc.getPoints().size());
		dc.redo();
		dc.redo();
		// After as many redos as undos the redo history is empty.
		assertFalse(dc.canRedo());
		assertEquals(3, dc.getPoints().size());
		dc.finishDrawing();
		assertEquals(Boolean.TRUE, Global.get("added"));
		assertFalse(dc.isDrawing());

		// a reset drawing leaves nothing to redo
		dc.setRegionDrawMode();
		view.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)));
		tap(view, 400, 400);
		tap(view, 700, 400);
		tap(view, 700, 400);
		// One undo after one confirmed vertex leaves a step to redo, which reset must then
		// discard.
		dc.undo();
		assertTrue(dc.canRedo());
		dc.reset();
		assertFalse(dc.canRedo());
	}

	/**
	 * Sends a down and an up at one point 50 ms apart, then idles the main looper 400 ms so
	 * delayed tap handling finishes before the next call.
	 */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
