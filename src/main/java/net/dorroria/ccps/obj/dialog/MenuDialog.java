package net.dorroria.ccps.obj.dialog;

/**
 * Dialog that shows a Menu; an item press dismisses it.
 */
public interface MenuDialog extends Dialog {
}
