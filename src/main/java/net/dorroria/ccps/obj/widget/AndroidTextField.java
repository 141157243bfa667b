/*
 * Builds and manages the Android EditText behind a text field whose settings live in TextField.
 * render creates the editor once, the first time the field should display: it runs the on-load
 * action, wires the submit, change and validation listeners, sets the initial text, applies skin
 * and layout styles, and then picks a keyboard input type. Later calls return the cached view
 * until destroy clears it. The _set and _get hooks act on the editor only while it exists.
 * ValidationTextWatcher shares the outer editText and keeps at most one error icon and one pending
 * toast.
 */
package net.dorroria.ccps.obj.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnSubmit;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.obj.validation.ValidatorResult;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.ScriptRunner;

final public class AndroidTextField extends TextField {

    /**
     * Either the value returned by Helper.applyLayoutParams or, when that is absent, the editor
     * itself; it stays null until render builds the editor and again after destroy.
     */
    private View view;
    EditText editText;

    /**
     * Runs the field's validators when the text changes and when the editor gains focus, marking
     * the first failure with an icon on the right side of the editor and a short toast.
     */
    final class ValidationTextWatcher implements android.text.TextWatcher, View.OnFocusChangeListener
    {
        /**
         * Tracks whether the error icon is attached, so the icon is added only once and removed
         * only after it was shown.
         */
        private boolean showingError = false;
        /**
         * The toast still pending, if any; a new one is made only while this is null, and it is
         * cancelled and cleared when a later check passes.
         */
        private Toast toast;

        /**
         * Checks on gaining focus because the toast below is shown only to a focused editor.
         */
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus) {
                validate(((EditText) v).getText().toString());
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // ignore
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // ignore
        }
        public void afterTextChanged(Editable s)
        {
            validate(s.toString());
        }

        /**
         * Validators run in list order, and each passing one removes any icon and toast already
         * shown. The first failing one stops the loop. For example, if A passes and B fails, A
         * clears the old error and B puts the icon back. On a disabled editor, a failure stops the
         * loop without adding anything, and an error already shown stays unless an earlier
         * validator passed.
         */
        private void validate(String text)
        {
            for (Validator validator : getValidators())
            {
                ValidatorResult result = validator.validate(text);
                if (result.valid)
                {
                    EditText _editText = editText;

                    if (showingError)
                    {
                        showingError = false;
                        _editText.setCompoundDrawables(null, null, null, null);
                        if (toast != null)
                        {
                            toast.cancel();
                            toast = null;
                        }
                    }
                    continue;
                }

                if (!editText.isEnabled())
                {
                    // A disabled field shows no error
                    break; // stop validation processing
                }

                EditText _editText = editText;
                String message = result.message;
                if (!showingError)
                {
                    showingError = true;
                    Drawable errorIcon = ActivityRegistry.getCurrentInstance().getResources().getDrawable(R.drawable.indicator_input_error);
                    // setCompoundDrawables draws the icon using its current bounds, so they are
                    // set to the icon's intrinsic size first.
                    errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                    _editText.setCompoundDrawables(null, null, errorIcon, null);
                }

                // Text set while the editor is unfocused gets only the icon; the toast appears
                // only when the editor has focus and no toast is pending.
                if (_editText.hasFocus() && toast == null)
                {
                    toast = Toast.makeText(ActivityRegistry.getCurrentInstance(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }
                // cancel remaining for loop
                break;
            }
        }
    }

    /**
     * Null until render has built the editor, and again after destroy.
     */
    @Override
    public final Object getView()
    {
        return view;
    }

    /**
     * The editor is built only once, on the first call that happens while view is null and
     * shouldDisplay is true. If shouldDisplay is false, null is returned and a later call may
     * still build it. After destroy, the next call builds a new editor and runs the on-load action
     * again.
     */
    @Override
    public final Object render(StylesWrapper stylesWrapper, Object parent, final Renderable renderable, RenderState renderState)
    {
        if (view == null)
        {
            if (shouldDisplay())
            {
                // run the on-load action
                handleOnLoadAction(renderState);

                editText = new EditText(ActivityRegistry.getCurrentInstance());
                editText.setBackgroundResource(R.drawable.white_background);

                // Initialize the on-change action pointer
                onChangeAction = findAction(OnChange.class);
                // Find the submit action, if any
                final OnSubmit submitAction = findAction(OnSubmit.class);

                // The submit listener is added only when an OnSubmit action exists.
                if (submitAction != null)
                {
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            // Only key-down events, or editor actions that come with no event,
                            // pass this check, so a hardware Enter press runs the script once and
                            // not again on key-up.
                            if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN))
                            {
                                return false;
                            }

                            // Done, Search, Next or Enter hides the soft keyboard and runs the
                            // submit script, synchronously or not as the action says. Returning
                            // true consumes the action, so the editor's default handling, such as
                            // moving focus on Next, does not follow.
                            if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                                    (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                                    (actionId == EditorInfo.IME_ACTION_NEXT) ||
                                    ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                            {
                                InputMethodManager imm = (InputMethodManager)ActivityRegistry.getCurrentInstance().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                ScriptRunner.runScript(submitAction.getScript(), getSelf(), submitAction.isAsynchronous());

                                return true;
                            }

                            return false;
                        }
                    });
                }

                // A compact field uses 10 dip text converted to pixels and removes all padding.
                if (isCompact)
                {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, GraphicsFactory.convertDipsToPixels(10));
                    editText.setPadding(0, 0, 0, 0);
                }

                editText.setEnabled(enabled);
                // Here editable sets only focusability; _setEditable also sets focusability in
                // touch mode.
                editText.setFocusable(editable.booleanValue());
                // Records the text before each edit and reports the new text through
                // getTextWatcher().onChange only when it differs. For example, replacing "a" with
                // "a" reports nothing. This watcher is added before the initial text is set, so
                // that initial text is reported too.
                editText.addTextChangedListener(new android.text.TextWatcher()
                {
                    private String lastChange = "";

                    @Override
                    public void onTextChanged (CharSequence s, int start, int before, int count)
                    {
                        String newChange = s.toString();
                        if (newChange == null) {
                            newChange = "";
                        }

                        if (!newChange.equals (lastChange)) {
                            getTextWatcher().onChange (s.toString());
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        lastChange = s.toString();
                        if (lastChange == null) {
                            lastChange = "";
                        }
                    }
                    @Override
                    public void afterTextChanged (Editable editable) {}
                });

                // The hint is set only when emptyHint and its value are both non-null.
                if (emptyHint != null && emptyHint.getValue() != null)
                {
                    editText.setHint(emptyHint.getValue());
                }

                // value wins only when it has non-blank content. A value of "  " falls back to
                // defaultValue, and with neither set the editor stays empty.
                if (value != null && !value.trim ().equals(""))
                {
                    editText.setText (value);
                }
                else if (defaultValue != null && defaultValue.getValue() != null)
                {
                    editText.setText(defaultValue.getValue());
                }

                // The validation watcher is added after the initial text, so that text is not
                // checked until the next edit or focus gain. initValidators runs before the
                // watcher can call getValidators.
                if (validators != null && validators.size() > 0)
                {
                    // Bind the validators
                    initValidators();

                    // Setting the validator as a TextWatcher/Focus change listener
                    ValidationTextWatcher validationTextWatcher = new ValidationTextWatcher();
                    editText.addTextChangedListener(validationTextWatcher);
                    editText.setOnFocusChangeListener(validationTextWatcher);
                }

                // Skin colours go through Color.parseColor, which throws IllegalArgumentException
                // for a string it cannot read.
                Style skinStyle = getSkinStyle();
                if (skinStyle != null)
                {
                    if (skinStyle.backgroundColor != null)
                    {
                        editText.setBackgroundColor(android.graphics.Color.parseColor(skinStyle.backgroundColor));
                    }
                    if (skinStyle.textColor != null)
                    {
                        editText.setTextColor(android.graphics.Color.parseColor(skinStyle.textColor));
                    }
                }

                // The line mode is chosen in this order: an explicit lines count, then a style
                // with a height, then single line. The first two give a multi-line editor with
                // text aligned to the top, and isSingleLine records the result for the input type
                // below.
                Style style = StyleRetriever.retrieveStyle(id, styleClass, stylesWrapper);
                boolean isSingleLine = true;

                if (lines != null)
                {
                    editText.setMinLines(lines);
                    editText.setSingleLine(false);
                    editText.setGravity(Gravity.TOP);
                    isSingleLine = false;
                }
                else if (style == null || style.height == null)
                {
                    editText.setSingleLine(true);
                }
                else
                {
                    editText.setSingleLine(false);
                    editText.setGravity(Gravity.TOP);
                    isSingleLine = false;
                }

                // With a style, the return value of Helper.applyLayoutParams becomes view;
                // otherwise the editor fills the parent's width and wraps its content height, and
                // view falls back to the editor at the end.
                if (style != null)
                {
                    view = Helper.applyLayoutParams(style, editText, parent);
                }
                else
                {
                    editText.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // The default type allows text with sentence capitals and autocorrect, plus the
                // multi-line flag when the editor is not single line. For example, lines = 3 gives
                // CLASS_TEXT | CAP_SENTENCES | AUTO_CORRECT | MULTI_LINE.
                int type = InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                type |= isSingleLine ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE;

                // Each named text type replaces the whole input type, dropping sentence capitals
                // and the multi-line flag. Only an unlisted type, or no type, keeps the default
                // built above.
                if (textType != null)
                {
                    final TextType _textType = textType;
                    if (_textType.equals(TextType.number))
                    {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    else if (_textType.equals(TextType.signed_number))
                    {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                    else if (_textType.equals(TextType.email))
                    {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        // An editor keeps a single action listener, so for an email field this one
                        // replaces the submit listener set earlier.
                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {

                                // On Next, focus leaves this editor and moves to the component
                                // registered as "PasswordField" if that component is an
                                // AndroidTextField whose editor is built. Every action returns
                                // true and so is consumed.
                                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                                    editText.clearFocus();

                                    // attempt to manually hop to the next field
                                    Component component = Display.getComponent("PasswordField");
                                    if ((component instanceof AndroidTextField)
                                            && (((AndroidTextField) component).editText != null))
                                    {
                                        ((AndroidTextField) component).editText.requestFocus();
                                    }

                                }
                                return true;
                            }
                        });
                    }
                    else if (_textType.equals(TextType.password))
                    {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    else if (_textType.equals(TextType.phone))
                    {
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    }
                    else if (_textType.equals(TextType.decimal))
                    {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    else if (_textType.equals(TextType.signed_decimal))
                    {
                        editText.setInputType(
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    else if (_textType.equals(TextType.search))
                    {
                        type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_VARIATION_FILTER;
                        editText.setInputType(type);
                        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    }
                    else if (_textType.equals(TextType.url))
                    {
                        type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_VARIATION_URI;
                        editText.setInputType(type);
                    }
                    else
                    {
                        editText.setInputType(type);
                    }
                }
                else
                {
                    editText.setInputType(type);
                }

                if (view == null)
                {
                    view = editText;
                }
            }
        }

        return view;
    }

    /**
     * Does nothing before render builds the editor or after destroy; the editable flag is applied
     * to both touch and non-touch focus.
     */
    @Override
    protected final void _setEditable(Boolean editable)
    {
        if (editText != null)
        {
            editText.setFocusable(editable.booleanValue());
            editText.setFocusableInTouchMode(editable.booleanValue());
        }
    }

    @Override
    protected final void _setEnabled(Boolean enabled)
    {
        if (editText != null)
        {
            editText.setEnabled(enabled.booleanValue());
        }
    }

    /**
     * Returns null while no editor exists.
     */
    @Override
    protected final String _getValue()
    {
        if (editText != null)
        {
            return editText.getText().toString();
        }
        return null;
    }

    /**
     * A null value clears the text. Returns false when no editor exists, meaning the value was not
     * applied.
     */
    @Override
    protected final boolean _setValue(String value)
    {
        if (editText != null)
        {
            if (value == null) {
                value = "";
            }
            editText.setText(value);
            return true;
        }
        return false;
    }

    /**
     * A cancelled pending change task never ran, so its runnable runs now to deliver the last
     * change. The timer is then shut down, and both views are dropped so the next render builds
     * fresh ones.
     */
    @Override
    public final void destroy()
    {
        TextField.TextWatcher watcher = textWatcher;
        if (watcher.timerTask != null) {
            boolean cancelled = watcher.timerTask.cancel(true);
            watcher.timerTask = null;
            if (cancelled) {
                // the event never ran, so manually trigger the event now.
                watcher.runnable.run();
            }
        }
        if (watcher.timer != null) {
            watcher.timer.shutdown();
            watcher.timer = null;
        }
        editText = null;
        view = null;
    }

    @Override protected final void reloadWidget()
    {
    }

    /**
     * Turns the text red; the editor must already be built.
     */
    @Override
    public final void animateTextFill()
    {
        editText.setTextColor(ColorStateList.valueOf(Color.RED));
    }
}
