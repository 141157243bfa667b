/*
 * Writes a 7 by 5 PNG to the cache directory and passes its path and the test server URL to the
 * app through Global, then shows "Form" and drives its widgets from Lua. Each step goes through
 * run, which runs a script, idles 700 ms and returns a dump of the whole decor view, so text
 * checks cover everything on screen. The test checks a text field's value, validation and delayed
 * OnChange, button and label text, checkbox, combo box, level and date, and a button press that
 * records a value. It then checks images from a resource, a generated source, a file and a URL, an
 * animation's start and stop, and a move to the screen that defines a ref'd widget.
 */
package net.dorroria.ccps.obj.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.dorroria.ccps.parser.TestXml;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: every widget kind on one screen, driven by scripts: values, validators, images, refs, conditions. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private SMARTProActivity activity;

	/**
	 * The script runs synchronously; the fixed idle lets posted UI work finish before the dump is
	 * taken.
	 */
	private String run(String script) throws Exception {
		ScriptRunner.runScript(new CacheableScript(script), activity, false);
		Host.idle(700);
		return Host.dump(activity.getWindow().getDecorView());
	}

	private static View view(String id) {
		return (View) ((Widget) Display.getComponent(id)).getView();
	}

	/**
	 * Returns null when the image has no drawable yet; otherwise it assumes the drawable is a
	 * BitmapDrawable.
	 */
	private static Bitmap bitmap(String id) {
		ImageView image = (ImageView) ((AndroidImageWidget) Display.getComponent(id)).getView();
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/**
	 * Walks down through first children until it reaches an ImageView. Any non-image view on the
	 * way must be a ViewGroup with at least one child, or the cast or the call fails.
	 */
	private static ImageView find(View view) {
		while (!(view instanceof ImageView)) {
			view = ((android.view.ViewGroup) view).getChildAt(0);
		}
		return (ImageView) view;
	}

	@Test
	public void rendersAndDrivesWidgets() throws Exception {
		Host.install();
		Global.put("server", Host.server().base());
		TestXml.install();
		activity = Host.start(null);
		File png = new File(activity.getCacheDir(), "local.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The 7-pixel width of this file is what the fileImage check looks for later.
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Global.put("imgPath", png.getAbsolutePath());
		String v = run("Display:showScreen(\"Form\");");
		assertTrue(v, v.contains("\"Says hello\"") && v.contains("\"Side menu\"") && v.contains("\"Press\""));
		// "Hidden" is absent, so the form's conditions have kept that widget off the screen.
		assertFalse(v, v.contains("Hidden"));

		TextView age = (TextView) view("age");
		assertEquals("5", age.getText().toString());
		// Both values are checked against the field's validator: "42" and "x" are each expected to
		// be rejected, while "7" further on is accepted.
		run("local f = Display:getComponent(\"age\"); f:setValue(\"42\"); Global:put(\"valid42\", f:isValid()); f:setValue(\"x\"); Global:put(\"validX\", f:isValid());");
		// Index 2 of getCompoundDrawables is the right-hand drawable, where the error icon shows
		// while the value is invalid.
		assertNotNull(age.getCompoundDrawables()[2]); // error icon
		run("Display:getComponent(\"age\"):setValue(\"7\");");
		assertEquals(null, age.getCompoundDrawables()[2]);
		assertEquals(Boolean.FALSE, Global.get("valid42"));
		assertEquals(Boolean.FALSE, Global.get("validX"));
		assertTrue(((TextField) Display.getComponent("age")).isValid());
		// After the scripted setValue("7"), the form's OnChange has already stored the value.
		assertEquals("7", Global.get("changed"));
		age.setText("8"); // typing: OnChange runs 500 ms after the last valid change
		// Straight after typing, OnChange has not run yet, so the old value is still stored.
		assertEquals("7", Global.get("changed"));
		Host.idle(900);
		// After 900 ms, which is past the 500 ms delay, OnChange has stored the typed "8".
		assertEquals("8", Global.get("changed"));
		v = run("Display:getComponent(\"formButton\"):setButtonText(\"Go\"); Display:getComponent(\"scriptLabel\"):setTextString(\"Changed\");");
		assertTrue(v, v.contains("\"Go\"") && v.contains("\"Changed\""));

		run("Display:getComponent(\"agree\"):setChecked(true); local c = Display:getComponent(\"choice\"); c:addComboOption(\"One\", \"1\"); c:addComboOption(\"Two\", \"2\"); c:setSelectedValue(\"2\"); Display:getComponent(\"level\"):setValue(7);");
		assertTrue(((CheckBox) Display.getComponent("agree")).isChecked());
		assertEquals("Two", ((ComboBox) Display.getComponent("choice")).getSelectedText());
		// GregorianCalendar months start at zero, so month 2 is March.
		java.util.Date day = new java.util.GregorianCalendar(2024, 2, 15).getTime();
		((DateTimePicker) Display.getComponent("when")).setDate(day);
		assertEquals(day, ((DateTimePicker) Display.getComponent("when")).getDate());
		// Host.find is used to reach the view inside the button that holds the click listener.
		Host.find(view("formButton"), View::hasOnClickListeners).performClick();
		Host.idle(300);
		// The 7 recorded by the press matches the level value set by the script above.
		assertEquals(7, Global.get("pressed"));

		assertNotNull(bitmap("resImage"));
		assertEquals(20, bitmap("genImage").getWidth());
		assertEquals(7, bitmap("fileImage").getWidth());
		// The URL image comes from the test server, so it gets a longer wait before it is checked.
		Host.idle(1500);
		assertNotNull(bitmap("urlImage"));
		ImageView anim = find((View) ((Widget) Display.getComponent("anim")).getView());
		run("Display:getComponent(\"anim\"):start();");
		assertEquals(View.VISIBLE, anim.getVisibility());
		// The animation's frames sit on the ImageView's background, not its drawable, and there
		// are two of them.
		assertTrue(((android.graphics.drawable.AnimationDrawable) anim.getBackground()).getNumberOfFrames() == 2);
		run("Display:getComponent(\"anim\"):stop();");
		assertEquals(View.GONE, anim.getVisibility());
		// from Form, which holds a WidgetRef to sideLabel, to Side, which defines it
		v = run("Display:showScreen(\"Side\");");
		assertTrue(v, v.contains("\"Side menu\""));
	}
}
