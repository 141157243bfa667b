package net.dorroria.ccps.obj.dialog;

/**
 * Receives the answer of a yes/no prompt: true for the positive button.
 */
public interface AlertDialogCallback {
    void onPrompt(boolean result);
}
