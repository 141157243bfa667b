/*
 * Starts the host, then walks every event of the markup wrapped in a root element, passing each
 * Screen start tag to the screen parser and each Function start tag to the function parser.
 * Functions are stored by id in the shared function map, so a later function with the same id
 * replaces an earlier one. Screens are installed in document order. The first one is shown and
 * given a one-second idle so its views exist before tests read them.
 */
package net.dorroria.ccps.obj.panel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.parser.FunctionParser;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.parser.screen.ScreenParser;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

/**
 * Starts the program, parses test Screens and Functions (siblings, optionally wrapped in one element) through the
 * program's parsers, adds them to the app and shows the first screen.
 */
public final class PanelScreens {
	private PanelScreens() {
	}

	public static SMARTProActivity show(String xml) throws Exception {
		SMARTProActivity activity = Host.start(null);
		XmlPullParser parser = XmlPullParserFactory.getXmlPullParser(new StringReader("<T>" + xml + "</T>"));
		List<ScreenType> screens = new ArrayList<ScreenType>();
		for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			if (e == XmlPullParser.START_TAG && "Screen".equals(parser.getName())) {
				Screen screen = new Screen();
				ScreenParser.handleScreenElement(parser, screen, null);
				screens.add(screen);
			} else if (e == XmlPullParser.START_TAG && "Function".equals(parser.getName())) {
				Function function = FunctionParser.handleFunctionElement(parser);
				Functions.functionMap.put(function.id, function);
			}
		}
		// The screen list is installed even when it is empty, and showing is skipped then, so
		// markup with only functions just registers them.
		AppContext.setScreens(screens);
		if (!screens.isEmpty()) {
			Display.showScreen(screens.get(0).id);
			Host.idle(1000);
		}
		return activity;
	}
}
