/*
 * Provides the callback that turns each Tab child of a tabbed screen into a Tab object and appends
 * it to that screen's tab list, in document order.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.screen.Tab;
import net.dorroria.ccps.obj.screen.TabbedScreen;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TabbedScreenParser extends ScreenTypeParser {

   public static final class TabCallback implements UnknownElementCallback {
      private final TabbedScreen tabbedScreen;

      public TabCallback(TabbedScreen tabbedScreen) {
         this.tabbedScreen = tabbedScreen;
      }

      public final void handle(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
         if(xmlPullParser.getName().equals("Tab")) {
            // Tabs are added to the list returned by getTabs, so that list is changed in place.
            List<Tab> tabs = this.tabbedScreen.getTabs();
            Tab tab = new Tab();
            int index = Util.getAttributeIndex(xmlPullParser, "isDefault");
            if(index >= 0) {
               // parseBoolean is true only for "true" in any letter case; any other value gives
               // false.
               tab.setIsDefault(Boolean.parseBoolean(xmlPullParser.getAttributeValue(index)));
            }

            // The tab is parsed up to its Tab end tag before it is appended, with Image children
            // sent to ImageCallback.
            TabParser.handleScreenElement(xmlPullParser, tab, new TabParser.ImageCallback(tab));
            tabs.add(tab);
         }

      }
   }
}
