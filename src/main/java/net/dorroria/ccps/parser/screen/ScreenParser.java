/*
 * Parses a Screen element through the shared screen-type loop. The callback given to that loop
 * handles the children a plain screen adds: a panel, an inline button bar or a button bar
 * reference. Any other start tag goes to the caller's callback, if one was given. TabParser reuses
 * this method for each tab, so tabs accept the same children.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;
import net.dorroria.ccps.parser.ComponentParser;
import net.dorroria.ccps.parser.RefParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.ButtonParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenParser extends ScreenTypeParser {
    public static void handleScreenElement(XmlPullParser xmlPullParser, Screen screen, UnknownElementCallback unknownElementCallback) throws XmlPullParserException, IOException {
        handleScreenTypeElement(xmlPullParser, screen, new UnknownElementCallback() {
            public final void handle(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
                if (PanelParser.isPanelElement(xmlPullParser.getName())) {
                    screen.setPanel(PanelParser.handlePanelElement(xmlPullParser));
                } else if (xmlPullParser.getName().equals("ButtonBar")) {
                    ButtonBar buttonBar = WidgetFactory.getButtonBar();
                    ComponentParser.handleComponentElement(xmlPullParser, buttonBar);
                    // Walks from the ButtonBar start tag to its end tag, so the enclosing screen
                    // loop resumes after the bar; BarButton children are added in document order.
                    for (int currentEvent = xmlPullParser.getEventType(); currentEvent != XmlPullParser.END_TAG || !xmlPullParser.getName().equals("ButtonBar"); currentEvent = xmlPullParser.next()) {
                        if (currentEvent == XmlPullParser.START_TAG && xmlPullParser.getName().equals("BarButton")) {
                            Button button = ButtonParser.handleButtonElement(xmlPullParser, "BarButton");
                            // Buttons that the button parser returns as null are left out of the
                            // bar.
                            if (button != null) {
                                buttonBar.barButtons.add(button);
                            }
                        }
                    }
                    screen.setButtonBar(buttonBar);
                } else if (xmlPullParser.getName().equals("ButtonBarRef")) {
                    screen.setButtonBarRef(RefParser.handleRefElement(xmlPullParser));
                } else if (unknownElementCallback != null) {
                    unknownElementCallback.handle(xmlPullParser);
                }
            }
        });
    }
}
