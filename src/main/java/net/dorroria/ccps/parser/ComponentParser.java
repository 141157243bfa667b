/*
 * Copies the optional id and class attributes of the parser's current element onto a Component,
 * leaving missing attributes unset and doing nothing when the component is null.
 */
package net.dorroria.ccps.parser;

import net.dorroria.ccps.obj.Component;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base parser for common Component attributes.
 * 
 *
 */
public final class ComponentParser {

	public static void handleComponentElement(final XmlPullParser xml, final Component component) {
		if (component != null) {
			int index = Util.getAttributeIndex(xml, "id");
			if (index >= 0) {
				component.setId(xml.getAttributeValue(index), false);
			}
			index = Util.getAttributeIndex(xml, "class");
			if (index >= 0) {
				component.styleClass = xml.getAttributeValue(index);
			}
		}
	}

}
