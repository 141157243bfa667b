/*
 * Dialog that can be shown, dismissed, and reports a boolean prompt result.
 */
package net.dorroria.ccps.obj.dialog;

public interface AlertDialog extends Dialog {
    boolean getPrompt();
    void show();
}
