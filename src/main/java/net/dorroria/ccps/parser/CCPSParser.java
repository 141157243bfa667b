/*
 * Builds one CCPS object from an XML file: parse walks the root document and hands each CCPS
 * element to handleCCPSElement, which dispatches every recognised child element to a specialised
 * parser and stores the result on the shared CCPS. Import elements open another file and recurse
 * into handleCCPSElement with the same CCPS and the same set of processed paths, so each path is
 * read at most once. Any exception, including those from nested imports, surfaces as a
 * CCPSParseException.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnBackground;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.obj.imports.Import;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.screen.TabbedScreen;
import net.dorroria.ccps.parser.action.ActionParser;
import net.dorroria.ccps.parser.datamodel.DatamodelParser;
import net.dorroria.ccps.parser.menu.MenuParser;
import net.dorroria.ccps.parser.property.PropertyParser;
import net.dorroria.ccps.parser.screen.ScreenParser;
import net.dorroria.ccps.parser.screen.ScreenTypeParser;
import net.dorroria.ccps.parser.screen.TabbedScreenParser;
import net.dorroria.ccps.parser.skin.SkinParser;
import net.dorroria.ccps.parser.style.StyleParser;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for reading an XML file and creating a CCPS object
 * in memory that contains all the layout information of the file in object
 * form.
 * 
 * <p/>
 * One pulse of a CCPS file generates one CCPS object.
 * 
 *
 */
public final class CCPSParser {

	/**
	 * Parse the CCPS XML located in the given file.
	 * 
	 * @param path Relative-path filename to load CCPS XML data from.
	 * @return A new CCPS instance representing the parsed pulse.
	 * @throws CCPSParseException
	 */
	public static CCPS parse(final String path) throws CCPSParseException {
		final CCPS ccps = new CCPS();
		XmlPullParser parser = null;
		// Holds every path already opened; the root path is added first so an import that points
		// back at it is skipped.
		final HashSet<String> processedImports = new HashSet<String>();
		try {
			parser = XmlPullParserFactory.getXmlPullParser(path);
			processedImports.add(path);
			// Moves past START_DOCUMENT to the first real event.
			parser.next();
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {

				if (event == XmlPullParser.START_TAG) {
					if (parser.getName().equals("CCPS")) {
						// Returns positioned on the CCPS end tag, so the following next()
						// continues after that element.
						handleCCPSElement(parser, ccps, processedImports);
					}
				}
				event = parser.next();
			}
			return ccps;
		} catch (final Exception e) {
			// Exceptions from nested imports are wrapped again here, so the cause chain gains one
			// level per import depth.
			throw new CCPSParseException("Failed to parse CCPS.", e);
		} finally {
			if (parser != null) {
				try {
					// Input is detached before closing, and a failure here is ignored so that
					// close() still runs.
					parser.setInput(null);
				} catch (final XmlPullParserException e) {
					// nothing doing
				}
				parser.close();
			}
		}
	}

	private static void handleCCPSElement(XmlPullParser parser, CCPS ccps, HashSet<String> processedImports)
			throws XmlPullParserException, IOException, CCPSParseException {
		// For the root this steps inside the CCPS element; for a freshly opened import it steps
		// from START_DOCUMENT to that file's root tag, which matches no branch, so its children
		// are handled exactly like the root's.
		parser.next();
		int event = parser.getEventType();
		while (!(event == XmlPullParser.END_TAG && parser.getName().equals("CCPS"))) {
			if (event == XmlPullParser.START_TAG) {
				if (parser.getName().equals("Import")) {
					Import imported = null;
					// An Import without a src attribute is silently ignored.
					final int srcIndex = Util.getAttributeIndex(parser, "src");
					if (srcIndex >= 0) {
						imported = new Import(parser.getAttributeValue(srcIndex));
					}
		
					if (imported != null) {
						XmlPullParser importedParser = null;
						try {
							String file = imported.src;
							// Breaks import cycles: if A imports B and B imports A, A is already
							// in the set when B is parsed, so the second import of A is skipped.
							if (!processedImports.contains(file)) {
								importedParser = XmlPullParserFactory.getXmlPullParser(file);
								processedImports.add(file);
								// Imported elements are appended to the same CCPS lists;
								// single-valued fields such as the datamodel or lifecycle actions
								// take whichever value is parsed last.
								handleCCPSElement(importedParser, ccps, processedImports);
							}
						} catch (Exception e) {
							// Wrapping here names the failing import; the outer parse wraps it
							// once more.
							throw new CCPSParseException("Failed to import "+imported.src, e);
						} finally {
							if (importedParser != null) {
								try {
									importedParser.setInput(null);
								} catch (final XmlPullParserException e) {
									// nothing doing
								}
								importedParser.close();
							}
						}
					}
				} else if (ScreenTypeParser.isScreenTypeElement(parser.getName())) {
					ScreenType screenType = null;
					List<ScreenType> screens = ccps.screens;
					if (parser.getName().equals("Screen")) {
						Screen screen = new Screen();
						ScreenParser.handleScreenElement(parser, screen, null);
						screenType = screen;
					} else if (parser.getName().equals("TabbedScreen")) {
						final TabbedScreen tabbedScreen = new TabbedScreen();
						TabbedScreenParser.handleScreenTypeElement(parser, tabbedScreen, new TabbedScreenParser.TabCallback(tabbedScreen));
						screenType = tabbedScreen;
					}
					screens.add(screenType);
				} else if (parser.getName().equals("Menu")) {
					ccps.menus.add(MenuParser.handleMenuElement(parser));
				} else if (parser.getName().equals("Style")) {
					ccps.styles.add(StyleParser.handleStyleElement(parser));
				} else if (parser.getName().equals("Skin")) {
					ccps.skins.add(SkinParser.handleSkinElement(parser));
				} else if (parser.getName().equals("Function")) {
					final Function function = FunctionParser.handleFunctionElement(parser);
					ccps.functions.add(function);
				} else if (parser.getName().equals("DataModel")) {
					// A later DataModel element replaces an earlier one.
					ccps.datamodel = DatamodelParser.handleDatamodelElement(parser);
				} else if (parser.getName().equals("Alert")) {
					final Alert alert = AlertParser.handleAlertElement(parser);
					ccps.alerts.add(alert);
				} else if (parser.getName().equals("I18N")) {
					// This handler and the layout handler below write into the CCPS themselves
					// instead of returning a value.
					I18NParser.handleI18NElement(ccps, parser);
				} else if (parser.getName().equals("ApplicationLayouts")) {
					ApplicationLayoutParser.handleApplicationLayoutElement(ccps, parser);
				} else if (parser.getName().equals("OnLoad")) {
					final Action action = ActionParser.handleActionElement(parser);
					// Only this action type is checked; the branches below cast directly, so a
					// mismatched action type throws ClassCastException, which parse reports as a
					// CCPSParseException.
					if (action instanceof OnLoad) {
						ccps.onLoadAction = (OnLoad) action;
					}
				} else if (parser.getName().equals("OnBackground")) {
					final OnBackground action = (OnBackground) ActionParser
							.handleActionElement(parser);
					ccps.onBackgroundAction = action;
				} else if (parser.getName().equals("OnForeground")) {
					final OnForeground action = (OnForeground) ActionParser
							.handleActionElement(parser);
					ccps.onForegroundAction = action;
				} else if ("OnOnline".equals(parser.getName())) {
					final OnOnline action = (OnOnline) ActionParser.handleActionElement(parser);
					ccps.onOnlineAction = action;
				} else if ("OnOffline".equals(parser.getName())) {
					final OnOffline action = (OnOffline) ActionParser.handleActionElement(parser);
					ccps.onOfflineAction = action;
				} else if (parser.getName().equals("Property")) {
					ccps.properties.add(PropertyParser.handlePropertyElement(parser));
				}
			}
			event = parser.next();
		}
	}
}
