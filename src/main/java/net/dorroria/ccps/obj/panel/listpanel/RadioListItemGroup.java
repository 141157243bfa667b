package net.dorroria.ccps.obj.panel.listpanel;

import java.util.LinkedList;
import java.util.List;

/**
 * A group of RadioListItems of which only one is checked at a time.
 * <p/>
 * One RadioListItem can be assigned to one RadioListItemGroup
 */
public final class RadioListItemGroup {
    /**
     * A collection of Items in a Group.
     */
    List<RadioListItem> groupItems = new LinkedList<RadioListItem>();

    /**
     * Adds a RadioListItem to groupItems
     *
     * @param element RadioListItem to add to groupItems
     */
    final public void addRadioListItem(RadioListItem element) {
        // Duplicates are not checked; adding the same item twice puts it in the list twice. The
        // list is package-visible so RadioListItem can read and remove entries directly.
        groupItems.add(element);
    }
}
