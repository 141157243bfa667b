/*
 * Maps mask operations onto the progress dialog of the current activity, which must be a
 * CCPSActivity for the cast to succeed. Showing, hiding and cancel handling are instance calls on
 * that activity, while the two text updates go through static methods of CCPSActivity.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.script.Display;

public final class AndroidMasker extends Masker
{
    @Override
    protected final void _maskScreen(String text)
    {
        ((CCPSActivity)ActivityRegistry.getCurrentInstance()).showProgressDialog(text);
    }

    @Override
    protected final void _updateMaskText(String text)
    {
        // The update goes through a static method, so it targets whatever dialog CCPSActivity
        // tracks, not this activity instance.
        ActivityRegistry.getCurrentInstance();
        CCPSActivity.updateProgressDialogText(text);
    }

    @Override
    protected final void _unmaskScreen()
    {
        ((CCPSActivity)ActivityRegistry.getCurrentInstance()).hideProgressDialog();
    }

    @Override
    public final void _updateProgressText(String progressText)
    {
        ActivityRegistry.getCurrentInstance();
        CCPSActivity.updateProgressDialogProgressText(progressText);
    }

    /**
     * Registers the callback to run when the user cancels; _removeCancelCallback turns cancelling
     * off again.
     */
    @Override
    protected final void _setCancelCallback(Display.Callback c)
    {
        ((CCPSActivity)ActivityRegistry.getCurrentInstance()).allowCancel(c);
    }

    @Override
    protected final void _removeCancelCallback()
    {
        ((CCPSActivity)ActivityRegistry.getCurrentInstance()).disallowCancel();
    }
}
