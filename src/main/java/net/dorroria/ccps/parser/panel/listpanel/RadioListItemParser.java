/*
 * Parses RadioListItem elements and links items that share a groupId into a single
 * RadioListItemGroup. The groups are kept in a static map keyed by groupId, so grouping spans
 * every call made in the process, not just one document. Item content is then read by the shared
 * list item loop.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.obj.panel.listpanel.RadioListItem;
import net.dorroria.ccps.obj.panel.listpanel.RadioListItemGroup;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RadioListItemParser {
    /**
     * Entries last as long as the class, so the same groupId in two separately parsed documents
     * resolves to the same group.
     */
    private static HashMap<String, RadioListItemGroup> radioGroups = new HashMap<>();

    public static boolean isRadioListItemElement(final String elementName) {
        return elementName.equals("RadioListItem");
    }

    public static RadioListItem handleRadioListItemElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
        RadioListItem radioListItem = new RadioListItem();

        int index;
        index = Util.getAttributeIndex(parser, "groupId");
        if (index >= 0) {
            radioListItem.setRadioGroupId(parser.getAttributeValue(index));
            // The first item with a given id creates the group, and later items join it. For
            // example, two items with groupId="a" end up in one group holding both, and each item
            // points back to that group.
            if (!radioGroups.containsKey(radioListItem.getRadioGroupId())) {
                radioGroups.put(radioListItem.getRadioGroupId(), new RadioListItemGroup());
            }
            RadioListItemGroup radioListItemGroup = radioGroups.get(radioListItem.getRadioGroupId());
            radioListItemGroup.addRadioListItem(radioListItem);
            radioListItem.setRadioListItemGroup(radioListItemGroup);
        }
        index = Util.getAttributeIndex(parser, "allowUnselect");
        if (index >= 0) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // gives false.
            radioListItem.setAllowUnselect(Boolean.parseBoolean(parser.getAttributeValue(index)));
        }

        ListItemParser.handleListItemElement(parser, radioListItem, "RadioListItem", null);

        return radioListItem;
    }
}
