package net.dorroria.ccps.obj.dialog;

/**
 * A dialog that can be shown and dismissed.
 */
public interface Dialog {
    void show();
    void dismiss();
}
