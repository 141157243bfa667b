/*
 * Wraps either a plain Android dialog or a dialog fragment behind the AlertDialog interface. Each
 * constructor sets only one of the two fields, and show and dismiss forward to the plain dialog
 * when it is set, otherwise to the fragment.
 */
package net.dorroria.ccps.obj.dialog;

import android.app.DialogFragment;

import net.dorroria.ccps.ActivityRegistry;

public final class AndroidAlertDialog implements AlertDialog {
    private android.app.Dialog dialog;
    private DialogFragment dialogFragment;

    protected AndroidAlertDialog(DialogFragment dialogFragment) {
        super();
        this.dialogFragment = dialogFragment;
    }

    protected AndroidAlertDialog(android.app.Dialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void show() {
        // A fragment is shown through the fragment manager of the activity ActivityRegistry
        // reports as current, with an empty tag.
        if (dialog != null)
            dialog.show();
        else
            dialogFragment.show(ActivityRegistry.getCurrentInstance()
                    .getFragmentManager(), "");
    }

    @Override
    public final void dismiss() {
        if (dialog != null)
            dialog.dismiss();
        else
            dialogFragment.dismiss();
    }

    @Override
    public final boolean getPrompt() {
        // Only a PromptFragment carries an answer, so a plain dialog or any other fragment reports
        // false.
        if (dialogFragment != null && dialogFragment instanceof PromptFragment) {
            return ((PromptFragment) dialogFragment).getPrompt();
        }

        return false;
    }
}
