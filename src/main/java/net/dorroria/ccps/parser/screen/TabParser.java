/*
 * Supplies the callback used while a Tab is parsed as a screen; it gives the tab its image from an
 * Image child.
 */
package net.dorroria.ccps.parser.screen;

import java.io.IOException;

import net.dorroria.ccps.obj.screen.Tab;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.UnknownElementCallback;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Inherits handleScreenElement; TabbedScreenParser.TabCallback uses it to parse each Tab.
 */
public final class TabParser extends ScreenParser {

   /**
    * Passed as the unknown-element callback for one tab, so only elements that the screen parsing
    * does not recognise reach it.
    */
   static final class ImageCallback implements UnknownElementCallback {
      private final Tab tab;

      ImageCallback(Tab tab) {
         this.tab = tab;
      }

      public final void handle(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
         // Any other unrecognised element is ignored.
         if(xmlPullParser.getName().equals("Image")) {
            this.tab.setImage(ImageParser.handleImageElement(xmlPullParser, "Image"));
         }

      }
   }
}
