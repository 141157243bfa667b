/*
 * Makes French the default locale before the app starts, installs the test XML, and shows "Form".
 * A script stores an I18N string and the skin list in Global. The test checks that styledLabel
 * merges its class style (text colour, size) with its id style (background), that the string comes
 * out in French, and that skin "dark" is listed but not selected. It then selects "dark" and
 * re-renders Form by showing Second and then Form again. After that, the skin's label colour wins
 * while the id background stays.
 */
package net.dorroria.ccps.obj.style;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorroria.ccps.obj.widget.Widget;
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

/** J6: class and id styles merged onto a widget, skin switching over them, I18N strings by device language. */
@RunWith(RobolectricTestRunner.class)
public class StylesTest {

	@Test
	public void appliesStylesSkinsAndLanguage() throws Exception {
		// The locale has to be set before Host.start, so that I18N resolves "bye" to the French
		// "Au revoir".
		Locale.setDefault(Locale.FRENCH);
		Host.install();
		TestXml.install();
		SMARTProActivity activity = Host.start(null);
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Form\"); Global:put(\"bye\", I18N:getString(\"bye\"));"
				+ " Global:put(\"skins\", SkinUtils:getSkins());"), activity, false);
		Host.idle(500);
		TextView label = (TextView) ((Widget) Display.getComponent("styledLabel")).getView();
		assertEquals("En style", label.getText().toString());
		assertEquals(Color.RED, label.getCurrentTextColor()); // class "warn"
		assertEquals(20f, label.getTextSize(), 0.01f);
		assertEquals(Color.GREEN, ((ColorDrawable) label.getBackground()).getColor()); // componentId
		assertEquals("Au revoir", Global.get("bye"));
		// The skins come back as a List of Maps with "name" and "selected" keys. The first entry
		// is expected to be "dark".
		Map<?, ?> dark = (Map<?, ?>) ((List<?>) Global.get("skins")).get(0);
		assertEquals("dark", dark.get("name"));
		assertEquals(Boolean.FALSE, dark.get("selected"));

		// Leaving Form and showing it again makes it render under the newly selected skin.
		ScriptRunner.runScript(new CacheableScript("SkinUtils:selectSkin(\"dark\"); Display:showScreen(\"Second\"); Display:showScreen(\"Form\");"), activity, false);
		Host.idle(500);
		// The label is looked up again instead of reusing the earlier reference, so the check
		// reads the re-rendered screen.
		label = (TextView) ((Widget) Display.getComponent("styledLabel")).getView();
		assertEquals(Color.WHITE, label.getCurrentTextColor()); // the skin's -label style wins
		// The skin changes the text colour but leaves the id style's green background in place.
		assertEquals(Color.GREEN, ((ColorDrawable) label.getBackground()).getColor());
	}
}
