package net.dorroria.ccps.obj.panel;

import java.io.StringReader;
import java.util.Collections;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.parser.screen.ScreenParser;
import net.dorroria.ccps.script.Display;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

/** Starts the program, parses a test screen through the program's parser and shows it. */
public final class PanelScreens {
	private PanelScreens() {
	}

	public static SMARTProActivity show(String screenXml) throws Exception {
		SMARTProActivity activity = Host.start(null);
		XmlPullParser parser = XmlPullParserFactory.getXmlPullParser(new StringReader(screenXml));
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		Screen screen = new Screen();
		ScreenParser.handleScreenElement(parser, screen, null);
		AppContext.setScreens(Collections.<ScreenType>singletonList(screen));
		Display.showScreen(screen.id);
		Host.idle(1000);
		return activity;
	}
}
