/*
 * Shared parsing loop for Screen, TabbedScreen and Tab elements. It first reads the AssociatedMenu
 * attribute and the generic widget attributes from the opening tag. It then walks events until an
 * end tag with any of those three names, handling title text, the title style class and the title
 * bar itself. Every other start tag goes to the supplied callback, which is how subclasses add
 * their own children. A nested Tab must therefore be fully consumed by the callback, or its end
 * tag would end the enclosing screen early.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.screen.TitleBar;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.widget.ButtonParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenTypeParser {
    public static boolean isScreenTypeElement(String elementName) {
        return elementName.equals("Screen") || elementName.equals("TabbedScreen") || elementName.equals("Tab");
    }

    public static void handleScreenTypeElement(XmlPullParser xmlPullParser, ScreenType screenType, UnknownElementCallback unknownElementCallback) throws XmlPullParserException, IOException {
        // Holds the element name at the parser's position after the previous start tag was
        // handled, so Text counts as the title only right after a Title start tag, as in a Title
        // element whose first child is Text.
        String previousElement = null;
        int index = Util.getAttributeIndex(xmlPullParser, "AssociatedMenu");
        if (index >= 0) {
            screenType.setAssociatedMenuId(xmlPullParser.getAttributeValue(index));
        }
        WidgetParser.parseBasicWidget(xmlPullParser, screenType);
        // Stops on the first end tag named Screen, TabbedScreen or Tab, whichever element started
        // the loop.
        for (int currentEvent = xmlPullParser.getEventType(); currentEvent != XmlPullParser.END_TAG || !isScreenTypeElement(xmlPullParser.getName()); currentEvent = xmlPullParser.next()) {
            if (currentEvent == XmlPullParser.START_TAG) {
                if (xmlPullParser.getName().equals("Text")) {
                    if (previousElement != null && previousElement.equals("Title")) {
                        screenType.setTitle(TextParser.handleTextElement(xmlPullParser, "Text"));
                    }
                } else if (xmlPullParser.getName().equals("Title")) {
                    int index2 = Util.getAttributeIndex(xmlPullParser, "class");
                    if (index2 >= 0) {
                        screenType.setTitleStyleClass(xmlPullParser.getAttributeValue(index2));
                    }
                } else if (xmlPullParser.getName().equals("TitleBar")) {
                    TitleBar titleBar = new TitleBar();
                    // Consumes the whole TitleBar element, collecting each nested Button in
                    // document order.
                    for (int titleBarEvent = xmlPullParser.getEventType(); titleBarEvent != XmlPullParser.END_TAG || !xmlPullParser.getName().equals("TitleBar"); titleBarEvent = xmlPullParser.next()) {
                        if (titleBarEvent == XmlPullParser.START_TAG && xmlPullParser.getName().equals("Button")) {
                            titleBar.buttons.add(ButtonParser.handleButtonElement(xmlPullParser, "Button"));
                        }
                    }
                    screenType.setTitleBar(titleBar);
                } else if (unknownElementCallback != null) {
                    unknownElementCallback.handle(xmlPullParser);
                }
                // Read after the branch ran, so it reflects where that branch left the parser.
                previousElement = xmlPullParser.getName();
            }
        }
    }
}
