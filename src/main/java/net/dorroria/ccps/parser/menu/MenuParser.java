/*
 * Builds a Menu from a Menu element, reading component attributes first and then creating one
 * MenuItem for each MenuItem child. Each item gets basic widget settings, a name from its Text
 * child and an image from its Image child. Parsing ends on the closing Menu tag.
 */
package net.dorroria.ccps.parser.menu;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.obj.panel.listpanel.ListBase;
import net.dorroria.ccps.parser.ComponentParser;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MenuParser {
	
	public static Menu handleMenuElement(XmlPullParser xml) throws XmlPullParserException, IOException {
		Menu menu = new Menu();
		
		// first, process Component level attributes
		ComponentParser.handleComponentElement(xml, menu);		
		
		// then look for specific MenuItem elements
		for(int eventType=xml.getEventType();
		!(eventType==XmlPullParser.END_TAG && xml.getName().equals("Menu"));
		eventType=xml.next()) {
			
			if(eventType==XmlPullParser.START_TAG && xml.getName().equals("MenuItem")) {						
				// put this menu item in the panel's listBaseList
				List<ListBase> listItemList = menu.getListItems();
				MenuItem menuItem = new MenuItem();
				
				WidgetParser.parseBasicWidget(xml, menuItem);
				// This inner loop consumes the whole MenuItem up to its end tag, so the outer loop
				// never sees the item's Text and Image children. It starts at the current event,
				// wherever parseBasicWidget left the parser.
				for(int eventType2=xml.getEventType();
				!(eventType2==XmlPullParser.END_TAG && xml.getName().equals("MenuItem"));
				eventType2=xml.next()) {
					
					if(eventType2==XmlPullParser.START_TAG) {
						if(xml.getName().equals("Text")) {
							menuItem.setName(TextParser.handleTextElement(xml, "Text"));
						} else if(xml.getName().equals("Image")) {
							menuItem.setImage(ImageParser.handleImageElement(xml, "Image"));
						}
					}
				}
				// The item is added only after its children are parsed, so items appear in
				// document order.
				listItemList.add(menuItem);
			}
		}
		
		return menu;
	}
}
