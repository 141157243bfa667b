/*
 * Holds the options of a script-driven combo box as an ordered list of text/value pairs, together
 * with a selected index. Scripts add options, read the current selection as display text or as
 * value, and select an option by value. Index 0 is the default and the fallback whenever a
 * requested value is not found.
 */
package net.dorroria.ccps.obj.widget;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public abstract class ComboBox extends Widget {
    List<ComboBoxValue> values;
    /**
     * Position in values; it is not checked against the list size, so with an empty list the
     * default 0 makes values.get throw IndexOutOfBoundsException.
     */
    protected int selectedIndex;

    public ComboBox() {
        values = new ArrayList<ComboBoxValue>();
        selectedIndex = 0;
    }

    @ScriptCallable
    public void addComboOption(String text, String value) {
        if (values == null) {
            values = new ArrayList<ComboBoxValue>();
        }
        values.add(new ComboBoxValue(text, value));
    }

    @ScriptCallable
    public String getSelectedText() {
        // The placeholder "-" is returned only when the index is negative or the list is null.
        String returnValue = "-";
        if (selectedIndex >= 0 && values != null) {
            returnValue = values.get(selectedIndex).toString();
        }
        return returnValue;
    }

    @ScriptCallable
    public String getSelectedValue() {
        String returnValue = null;
        if (selectedIndex >= 0 && values != null) {
            returnValue = values.get(selectedIndex).value;
        }
        return returnValue;
    }

    /**
     * The first option whose value equals the argument wins. With values a, b, a, asking for a
     * selects index 0, while a null or unmatched value selects index 0.
     */
    @ScriptCallable
    public void setSelectedValue(String value) {
        int newIndex = -1;
        if (values != null && value != null) {
            int index = 0;
            for (ComboBoxValue cbv : values) {
                if (cbv.value != null && cbv.value.equals(value)) {
                    newIndex = index;
                    break;
                }
                index++;
            }
        }
        if (newIndex == -1) {
            // Selected value does not exist - reset the widget index
            selectedIndex = 0;
        } else {
            selectedIndex = newIndex;
        }
    }

    @ScriptCallable
    public void resetSelection() {
        selectedIndex = 0;
    }

    protected Object clone() throws CloneNotSupportedException {
        ComboBox newInstance = WidgetFactory.getComboBox();
        super.clonePopulate(newInstance);
        // The list is copied, so adding options to the clone does not affect the original, but the
        // ComboBoxValue objects themselves are shared.
        newInstance.values = values == null ? null : new ArrayList<ComboBoxValue>(values);
        newInstance.selectedIndex = selectedIndex;
        return newInstance;
    }
}
