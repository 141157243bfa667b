/*
 * A list item holding a checked state, an optional partially-checked state, a control type and a
 * transition flag. Every non-null change to the checked or partial state tells the item's
 * BooleanListItemRenderable to refresh. That renderable comes from the factory method overridden
 * below, and the setters cast the inherited renderable to that type.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.ScriptCallable;

public final class BooleanListItem extends ListItem {

    /**
     * Unchecked by default.
     */
    private Boolean checked = false;
    private ControlType controlType = ControlType.inline;
    /**
     * Stays null until setPartiallyChecked is first called; isPartiallyChecked reads null as
     * false.
     */
    private Boolean partiallyChecked;
    private Boolean transitionOn;

    public BooleanListItem() {
        enabled = true;
        transitionOn = true;
    }

    @Override
    protected final ListItemRenderable createListItemRenderable() {
        // Called from ListItem's field initializer, so it runs before this class's own fields and
        // constructor body have been set.
        return ListPanelFactory.createBooleanListItemRenderable(this);
    }

    public final ControlType getControlType() {
        return controlType;
    }

    public final void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    @ScriptCallable
    public final Boolean isChecked() {
        return checked;
    }

    @ScriptCallable
    public final void setChecked(final Boolean isChecked) {
        // A null argument is ignored completely and sends no refresh.
        if(isChecked != null) {
            // While partially checked, any call leaves the item unchecked: with partial true,
            // setChecked(true) ends as checked false and partial false.
            if(partiallyChecked != null && partiallyChecked) {
                checked = false;
            } else {
                checked = isChecked;
            }
            // Any non-null call clears the partial state.
            partiallyChecked = false;
            ((BooleanListItemRenderable) listItemRenderable).checkedStatusUpdated();
        }
    }

    @ScriptCallable
    public final void setPartiallyChecked(final Boolean isPartiallyChecked) {
        if(isPartiallyChecked != null) {
            // Partial state is stored on its own; checked keeps its current value.
            partiallyChecked = isPartiallyChecked;
            ((BooleanListItemRenderable) listItemRenderable).checkedStatusUpdated();
        }
    }

    @ScriptCallable
    public final boolean isPartiallyChecked() {
        return partiallyChecked == null ? false : partiallyChecked;
    }

    @ScriptCallable
    public final void setTransitionOn(final Boolean transitionOn) {
        if(transitionOn != null) {
            this.transitionOn = transitionOn;
        }
    }

    public final boolean isTransitionOn() {
        // Unboxing is fine here because the constructor sets true and the setter skips null.
        return transitionOn;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // The clone copies checked, control type and enabled directly; clonePopulate then copies
        // the shared list-item state.
        BooleanListItem clone = new BooleanListItem();
        clone.setChecked(this.isChecked());
        clone.controlType = this.controlType;
        clone.setEnabled(this.isEnabled());
        clonePopulate(clone);
        return clone;
    }

    public enum ControlType {
        inline,
        transition,
        inline_transition,
        checkmark,
        checkmark_transition,
    }

}
