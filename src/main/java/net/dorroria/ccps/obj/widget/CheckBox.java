/*
 * Holds a check box's checked and enabled state for scripts, passing changes to platform hooks and
 * reading the live state back.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.action.OnChange;

public abstract class CheckBox extends Widget
{
    protected boolean checked = false;
    protected boolean enabled = true;

    @ScriptCallable
    public Boolean isChecked()
    {
        // Prefers the state reported by the platform and caches it in checked; when _isChecked
        // returns null, the last stored value is returned.
        Boolean temp = _isChecked();
        if (temp != null)
        {
            checked = temp;
        }
        return Boolean.valueOf(checked);
    }

    @ScriptCallable
    public void setChecked(Boolean checked)
    {
        this.checked = checked != null ? checked : false;
        _setChecked(this.checked);
    }

    @ScriptCallable
    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled != null ? enabled : false;
        _setEnabled(this.enabled);
    }

    protected abstract void _setChecked(boolean checked);
    protected abstract Boolean _isChecked();
    protected abstract void _setEnabled(boolean enabled);

    /**
     * Runs the OnChange action attached to this widget through execAction.
     */
    public final void handleOnChangeAction()
    {
        execAction(OnChange.class);
    }
}
