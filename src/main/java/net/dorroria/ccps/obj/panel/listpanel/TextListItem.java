package net.dorroria.ccps.obj.panel.listpanel;

import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.obj.widget.WidgetFactory;

/**
 * ListItem holding a text value, edited through a delegate TextField.
 */
public final class TextListItem extends ListItem {

    private Text emptyHint = null;
    private TextField.TextType textType = null;
    private Text defaultValue = null;
    private List<Validator> validators = null;

    /**
     * Holds the value until the delegate exists; after that, getValue reads the delegate instead.
     */
    protected String textValue = "";

    private Boolean editable = true;
    protected TextField delegateTextfield;
    /**
     * Set when setValue runs while loading is true, so handleDelegate keeps that value instead of
     * clearing it.
     */
    protected Boolean valueSetDuringOnLoad = false;
    protected Boolean loading = false;
    protected Integer lines;

    /**
     * @return TextListItem implementation of ListItemRenderable with specific platform content.
     */
    @Override
    final protected ListItemRenderable createListItemRenderable() {
        return ListPanelFactory.createTextListItemRenderable(this);
    }

    /**
     * Sets the HintText to be displayed into the ListItemRenderable if no value is set.
     *
     * @param emptyHint Hint text.
     */
    final public void setEmptyHint(Text emptyHint) {
        this.emptyHint = emptyHint;
    }

    /**
     * Sets the TextType class associated to this TextListItem.
     *
     * @param textType Name of the TextType value.
     */
    @ScriptCallable
    final public void setTextTypeString(String textType) {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a TextType constant,
        // and NullPointerException for null.
        this.textType = TextField.TextType.valueOf(textType);
    }

    /**
     * Sets the TextType class associated to this TextListItem.
     *
     * @param fieldType TextType value.
     */
    final public void setTextType(TextField.TextType fieldType) {
        this.textType = fieldType;
    }

    /**
     * Sets the default value of the delegate TextField.
     *
     * @param defaultValue A Text Object to use as default value.
     */
    final public void setDefaultValue(Text defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the validators attached to the textValue in this TextListItem.
     *
     * @return List of validators.
     */
    final public List<Validator> getValidators() {
        return validators;
    }

    /**
     * Sets the validators attached to the textValue in this TextListItem.
     *
     * @param validators A List of validators.
     */
    final public void setValidators(List<Validator> validators) {
        this.validators = validators;
    }

    /**
     * Sets the TextListItem.delegateTextField.value if it has been created.
     *
     * @param value: The value to set to the delegateTextField.
     */
    @ScriptCallable
    final public void setValue(String value) {
        // Stored even after the delegate exists, so a later clone or rebuild still sees the last
        // value set.
        textValue = value;
        if (delegateTextfield != null) {
            delegateTextfield.setValue(value);
        }
        if (loading)
            valueSetDuringOnLoad = true;
    }

    /**
     * Gets the TextListItem.delegateTextField.value. If it has not been created yet, returns TextListItem.textValue.
     *
     * @return The current value.
     */
    @ScriptCallable
    final public String getValue() {
        // The delegate's value takes precedence once it has been created.
        return (delegateTextfield != null ? delegateTextfield.getValue() : (textValue != null ? textValue : null));
    }

    /**
     * Checks if the delegateTextField contains a valid value.
     * <p/>
     * If it has no delegateTextField, then it returns true by default.
     *
     * @return True if so, False if not.
     */
    @ScriptCallable
    final public Boolean isValid() {
        // Before the delegate exists, no validation is run and the value counts as valid.
        return delegateTextfield != null ? delegateTextfield.isValid() : true;
    }

    /**
     * Sets how many lines the delegate TextField displays.
     *
     * @param lines Number of lines.
     */
    final public void setLines(Integer lines) {
        this.lines = lines;
    }

    /**
     * Specifies whether the delegateTextfield is enabled, and that the user can select text, or not.
     *
     * @param editable: Select and edit text? true, false.
     */
    @ScriptCallable
    final public void setEditable(Boolean editable) {
        this.editable = editable;
        if (delegateTextfield != null) {
            // Only editability and the value are passed to an existing delegate; other setters
            // here take effect only when the delegate is created.
            delegateTextfield.setEnabled(editable);
        }
    }

    /**
     * Clones this TextListItem Object.
     *
     * @return Text cloned instance.
     * @throws CloneNotSupportedException If the clone of this TextListItem is unsuccessful.
     */
    @Override
    final protected Object clone() throws CloneNotSupportedException {
        TextListItem ret = new TextListItem();
        super.clonePopulate(ret);

        ret.textType = this.textType;
        // The validator list is shared with the clone, not copied. The text value, hint, lines and
        // editable flag are not carried over.
        ret.validators = this.validators;
        ret.defaultValue = this.defaultValue;
        return ret;
    }

    /**
     * Creates a TextField for the TextListItem.textValue
     *
     * @param renderState Attribute used to select the initial value of this TextListItem.delegateTextField
     */
    final public void handleDelegate(RenderState renderState) {
        // The delegate is built only once, and it copies this item's configuration at that moment.
        if (delegateTextfield == null) {
            delegateTextfield = WidgetFactory.getTextField();
            delegateTextfield.setDelegateParent(this);

            if (lines != null) {
                delegateTextfield.setLines(lines);
            }
            delegateTextfield.styleClass = this.styleClass;
            delegateTextfield.actions = this.actions;
            delegateTextfield.setTextType(this.textType);
            delegateTextfield.setDefaultValue(this.defaultValue);
            delegateTextfield.setValidators(this.validators);
            delegateTextfield.setEnabled(this.editable);
            delegateTextfield.setDynamicData(this.getDynamicData());
            delegateTextfield.setEmptyHint(this.emptyHint);
            delegateTextfield.setCompact(this.isCompact());

            // renderState must not be null. The stored value is restored only when returning to or
            // redisplaying the screen, or when it was set during onLoad. Any other render starts
            // from an empty value and leaves the delegate's value unset.
            if (renderState.equals(RenderState.BACK) || renderState.equals(RenderState.SAME) || valueSetDuringOnLoad) {
                delegateTextfield.setValue(textValue);
                // The onLoad flag is cleared once used, so the next delegate creation will not
                // keep the value for that reason.
                valueSetDuringOnLoad = false;
            } else {
                textValue = "";
            }
        }
    }

    /**
     * Animates the text fill of the TextListItem.delegateTextField.
     */
    @ScriptCallable
    final public void animateTextFill() {
        // Requires handleDelegate to have run, because the delegate is dereferenced without a
        // check.
        delegateTextfield.animateTextFill();
    }
}
