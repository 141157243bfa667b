/*
 * Keeps the text and display flags of a script-driven label and leaves the visible update to the
 * abstract hooks. setText stores the Text and passes a Runnable that calls _setText to
 * ThreadDispatcher.runOnUiThread. setTextString only builds a new Text when the string differs
 * from the current one. getSkinStyle returns no skin style for the ids listed in LOGIN_LABELS.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.style.Style;

public abstract class Label extends Widget {
	Text text;
	boolean singleLine;
	boolean scrollable;
    boolean marqueeEnabled;

    public Label() {
        singleLine = true;
        scrollable = false;
    }

    @ScriptCallable
	public void setText(Text text) {
        this.text = text;
        // The field is assigned before the Runnable is handed over, so _setText reads the new text
        // when it runs.
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _setText();
            }
        });
    }

    @ScriptCallable
    public void setTextString(String txt) {
        // A new Text is built when either side is null or the strings differ. Example: current
        // "Hi" and txt "Hi" do nothing, while a null txt always replaces the text.
        if (text == null || text.getValue() == null || txt == null || !text.getValue().equals(txt)) {
            Text t = new Text();
            t.setValueInDefaultLocal(txt);
            setText(t);
        }
    }

    public final void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public final void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Unlike setText, the hook is called directly rather than through ThreadDispatcher.
     */
    @ScriptCallable
    public void setMarqueeEnabled(boolean marqueeEnabled) {
        this.marqueeEnabled = marqueeEnabled;
        _setMarqueeEnabled(marqueeEnabled);
    }

    /**
     * setText also schedules _setText on the new instance, and the Text object is shared;
     * marqueeEnabled is not copied.
     */
    protected Object clone() throws CloneNotSupportedException {
        Label newInstance = WidgetFactory.getLabel();
        super.clonePopulate(newInstance);
        newInstance.setText(text);
        newInstance.scrollable = scrollable;
        newInstance.singleLine = singleLine;
        return newInstance;
    }

    private static final String[] LOGIN_LABELS = new String[]{"WelcomeTextLabel", "InitialScreenVersionLabel", "UsernameLabel", "PasswordLabel", "RememberMeLabel", "DontHaveAnAccountLabel", "LoginScreenCreateAccountLabel", "VersionLabel"};

    /**
     * Matches id against LOGIN_LABELS by exact string; labels with those ids get null, and all
     * others get the inherited skin style.
     */
    protected final Style getSkinStyle() {
        boolean belongsToLogin = false;
        for (String s : LOGIN_LABELS) {
            if (s.equals(id)) {
                belongsToLogin = true;
                break;
            }
        }
        if (belongsToLogin) {
            return null;
        } else {
            return super.getSkinStyle();
        }
    }

    protected abstract void _setText();
    protected abstract void _setMarqueeEnabled(boolean enabled);
}
