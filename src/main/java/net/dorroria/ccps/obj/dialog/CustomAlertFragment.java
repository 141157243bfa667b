/*
 * Dialog fragment whose factory stores the title, message and button text in its argument Bundle.
 * onCreateDialog reads them back and builds a skinned alert with a warning icon and a single
 * button.
 */
package net.dorroria.ccps.obj.dialog;

import android.app.DialogFragment;
import android.os.Bundle;

import net.dorroria.ccps.ActivityRegistry;

/**
 * Alert built from a title, a message and one button that closes it.
 */
public final class CustomAlertFragment extends DialogFragment {

    public static CustomAlertFragment newInstance(final String title, final String message,
                                                  final String buttonText) {
        CustomAlertFragment frag = new CustomAlertFragment();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putString("buttonText", buttonText);

        // Arguments set through setArguments are kept when the framework recreates the fragment,
        // so the dialog can be rebuilt from them.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder uses the registry's current activity rather than the fragment's own.
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ActivityRegistry.getCurrentInstance());

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // A null title or message is simply left off the dialog.
        if (getArguments().getString("title") != null) {
            alertDialogBuilder.setTitle(getArguments().getString("title"));
        }
        if (getArguments().getString("message") != null) {
            alertDialogBuilder.setMessage(getArguments().getString("message"));
        }
        // The button only closes the dialog, which the builder does on any button click.
        alertDialogBuilder.setPositiveButton(getArguments().getString("buttonText"), null);

        android.app.AlertDialog dlg = alertDialogBuilder.create();
        // The skin is applied to the created dialog before the fragment hands it to the framework
        // to show.
        AndroidDialogFactory.applyCurrentSkin(dlg);
        return dlg;
    }
}
