/*
 * Shows an Alert, looked up by identifier in AppContext.getAlerts(), as an Android alert dialog.
 * onCreateDialog fills in the title, then either a rendered panel view or plain text, then up to
 * three buttons, each running its button's OnPress action. The back key also runs one of those
 * actions. The alert and the rendered view are kept in fields so that onDestroy can tear the panel
 * down after the dialog is gone.
 */
package net.dorroria.ccps.obj.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.obj.action.OnPress;

public final class MyAlertFragment extends DialogFragment {
    /**
     * Set only when the alert has a panel; onDestroy uses it to tell that there is a rendered
     * panel to destroy.
     */
    private View view = null;
    private Alert alert = null;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Destroy the rendered panel if present
        if ((view != null) && (alert != null)) {
            if (alert.panel != null) {
                alert.panel.destroy();
            }
            ((ViewGroup) view).removeAllViews();
            view = null;
        }
    }

    public static MyAlertFragment newInstance(final String alertId) {
        MyAlertFragment frag = new MyAlertFragment();
        Bundle args = new Bundle();

        args.putString("alertId", alertId);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public final android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        String alertId = getArguments().getString("alertId");

        // The identifier is expected to be in the alerts map, since every later step reads fields
        // of the result.
        alert = AppContext.getAlerts().get(alertId);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ActivityRegistry.getCurrentInstance());

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        if ((alert.title != null) && (alert.title.getValue() != null)) {
            alertDialogBuilder.setTitle(alert.title.getValue());
        }

        // A panel takes the place of the text: when both are set, only the panel is shown.
        if (alert.panel != null) {
            view = (View) alert.panel.render(AppContext.getStyles(), null, null, RenderState.NEW);
            alertDialogBuilder.setView(view);
        } else {
            if ((alert.text != null) && (alert.text.getValue() != null)) {
                alertDialogBuilder.setMessage(alert.text.getValue());
            }
        }

        if (alert.positiveButton != null) {
            // A button press runs that button's action, and the builder's standard button handling
            // then closes the dialog.
            alertDialogBuilder.setPositiveButton(alert.positiveButton.getText().getValue(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            alert.positiveButton.execAction(OnPress.class);
                        }
                    });
        }

        if (alert.neutralButton != null) {
            alertDialogBuilder.setNeutralButton(alert.neutralButton.getText().getValue(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            alert.neutralButton.execAction(OnPress.class);
                        }
                    });
        }

        if (alert.negativeButton != null) {
            alertDialogBuilder.setNegativeButton(alert.negativeButton.getText().getValue(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            alert.negativeButton.execAction(OnPress.class);
                        }
                    });
        }

        android.app.AlertDialog dlg = alertDialogBuilder.create();

        // A dialog with a panel is shown here and its window set to 500 pixels wide, with the
        // height wrapping the content; text-only dialogs keep the default size.
        if (view != null) {
            dlg.show();
            dlg.getWindow().setLayout(500, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Outside touches are ignored, so the only ways out are the buttons and the back key
        // handled below.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // When back is released, the first button present in the order negative, neutral,
                // positive runs its action and the dialog closes; an alert with only a positive
                // button runs that action. Key-down events and other keys return false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (alert.negativeButton != null) {
                            alert.negativeButton.execAction(OnPress.class);
                        } else {
                            if (alert.neutralButton != null) {
                                alert.neutralButton.execAction(OnPress.class);
                            } else {
                                if (alert.positiveButton != null) {
                                    alert.positiveButton.execAction(OnPress.class);
                                }
                            }
                        }

                        dialog.dismiss();
                        return true;
                    }
                }

                return false;
            }
        });

        AndroidDialogFactory.applyCurrentSkin(dlg);
        return dlg;
    }
}
