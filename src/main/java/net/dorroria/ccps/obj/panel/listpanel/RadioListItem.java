package net.dorroria.ccps.obj.panel.listpanel;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.script.ScriptRunner;

/**
 * ListItem that can be checked, optionally as part of a RadioListItemGroup.
 * <p/>
 * RadioListItem are useful when it is mutually exclusive on which selection can be made.
 */
public final class RadioListItem extends ListItem {

    private RadioListItemGroup radioGroup;
    private String radioGroupId;
    private Boolean checked;
    private boolean allowUnselect;

    /**
     * @return RadioListItem implementation of ListItemRenderable with specific platform content.
     */
    @Override
    final protected ListItemRenderable createListItemRenderable() {
        return ListPanelFactory.createRadioListItemRenderable(this);
    }

    /**
     * Returns the ID string of this RadioListItem
     *
     * @return An ID string.
     */
    final public String getRadioGroupId() {
        return radioGroupId;
    }

    /**
     * Sets the ID string of this RadioListItem
     *
     * @param radioGroupId An ID string.
     */
    final public void setRadioGroupId(String radioGroupId) {
        this.radioGroupId = radioGroupId;
    }

    /**
     * Sets the RadioListItemGroup to which this RadioListItem belongs.
     *
     * @param radioGroup A RadioGroup with one or more RadioListItems.
     */
    final public void setRadioListItemGroup(RadioListItemGroup radioGroup) {
        this.radioGroup = radioGroup;
    }

    /**
     * Determines whether this RadioListItem is selected.
     *
     * @return True if selected, False is not.
     */
    @ScriptCallable
    final public Boolean isChecked() {
        // An item whose state was never set counts as unchecked.
        return checked == null ? false : checked;
    }

    /**
     * Change whether this RadioListItem is selected.
     *
     * @param checked Selection value to set to this RadioListItem.
     */
    @ScriptCallable
    final public void setChecked(Boolean checked) {
        // A null argument only unchecks the renderable; the stored flag keeps its previous value.
        if (checked != null) {
            this.checked = checked;
            ((RadioListItemRenderable) getRenderable()).setChecked(checked);
        } else {
            ((RadioListItemRenderable) getRenderable()).setChecked(false);
        }
    }

    /**
     * Sets whether this RadioListItem may be unselected.
     *
     * @param allowunselect True to allow unselecting, false otherwise.
     */
    final public void setAllowUnselect(boolean allowunselect) {
        this.allowUnselect = allowunselect;
    }

    /**
     * Gets whether this RadioListItem may be unselected.
     *
     * @return True if unselecting is allowed, False otherwise.
     */
    final public boolean isAllowUnselect() {
        return this.allowUnselect;
    }

    /**
     * Clones this RadioListItem; the clone takes this item's place in its RadioListItemGroup.
     *
     * @return A ListItem with similar values as the 'cloned' ListItem.
     * @throws java.lang.CloneNotSupportedException For unexpected ListItems.
     */
    @Override
    final protected Object clone() throws CloneNotSupportedException {
        RadioListItem ret = new RadioListItem();
        ret.setChecked(isChecked());
        ret.radioGroupId = this.radioGroupId;
        ret.allowUnselect = this.allowUnselect;

        // The clone takes the original's place in the group. The original is removed and the clone
        // is added at the end of the list, so the group keeps one entry for this item rather than
        // two.
        if (radioGroup != null) {
            RadioListItemGroup tempGroup = radioGroup;
            if (tempGroup.groupItems != null)
                tempGroup.groupItems.remove(this);
            tempGroup.addRadioListItem(ret);
        }

        // Set even when the group is null, so the clone always matches the original's group.
        ret.radioGroup = this.radioGroup;

        // Shared ListItem fields are copied last, after the radio-specific state.
        clonePopulate(ret);
        return ret;
    }

    /**
     * Handles the onChange Event, if a RadioListItem is tapped/selected.
     * <p/>
     * Unchecks the other items of the group when this one becomes checked, then triggers the associated script.
     *
     * @param check  The new checked state.
     * @param action The onChange action attached to this RadioListItem.
     */
    public final void handleOnChange(boolean check, OnChange action) {
        setChecked(check);
        // Only checking an item affects its siblings; unchecking leaves the rest of the group
        // unchanged. Items are compared with equals, so an equal sibling would also stay checked.
        if (check && radioGroup != null) {
            for (RadioListItem rli : radioGroup.groupItems) {
                if (!rli.equals(this)) {
                    rli.setChecked(false);
                }
            }
        }
        // The script runs after the group state has been updated, so it sees exactly one checked
        // item in the group.
        ScriptRunner.runScript(action.getScript(), this, action.isAsynchronous());
    }

    /**
     * Handles the onEdit Event.
     * <p/>
     * Triggers the associated script.
     *
     * @param action The onEdit action attached to this RadioListItem.
     */
    public final void handleOnEdit(OnEdit action) {
        ScriptRunner.runScript(action.getScript(), this, action.isAsynchronous());
    }

    public final void handleOnPress(OnPress onPressAction) {
        ScriptRunner.runScript(onPressAction.getScript(), this, onPressAction.isAsynchronous());
    }
}
