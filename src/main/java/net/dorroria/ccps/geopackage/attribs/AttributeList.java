/*
 * Keeps attributes in a public map keyed by string and prints each mapped attribute on its own
 * line, ignoring the keys; HashMap gives no fixed print order.
 */
package net.dorroria.ccps.geopackage.attribs;

import java.util.HashMap;
import java.util.Map;

public final class AttributeList {
    public final Map<String,Attribute> attributes = new HashMap<String,Attribute>();

    @Override
    public final String toString() {
        final StringBuilder buf = new StringBuilder();
        for (final Map.Entry<String,Attribute> entry : this.attributes.entrySet())
            buf.append(entry.getValue()).append('\n');
        return buf.toString();
    }
}
