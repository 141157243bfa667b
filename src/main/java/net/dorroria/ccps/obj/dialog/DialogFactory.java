/*
 * Routes all dialog creation through one platform implementation held in the static IMPL field.
 * Each public static create method forwards its arguments unchanged to the matching protected
 * abstract method of IMPL. IMPL starts null, so it must be assigned a concrete subclass before any
 * create method or popupContextMenu is called; otherwise the call throws NullPointerException.
 * Yes/no prompts come in two forms: one releases a Semaphore and the other calls an
 * AlertDialogCallback.
 */
package net.dorroria.ccps.obj.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.obj.panel.listpanel.ListBase;
import net.dorroria.ccps.script.Display;

public abstract class DialogFactory {
    /**
     * Shared by every caller; replacing it changes which implementation builds all later dialogs.
     */
    public static DialogFactory IMPL = null;

    protected abstract CCPSDialog _createDialog(final Display.DialogType dialogType);

    protected abstract AlertDialog _createSynchronousYesNoPrompt(
            final String title,
            final String message,
            final String positiveText,
            final String negativeText,
            final Semaphore mutex);

    protected abstract AlertDialog _createYesNoPrompt(
            final String title,
            final String message,
            final String positiveText,
            final String negativeText,
            final AlertDialogCallback callback);

    protected abstract AlertDialog _createAlertDialog(final String alertId);

    protected abstract AlertDialog _createCustomAlert(
            final String title,
            final String message,
            final String positiveButtonText);

    protected abstract AlertDialog _createInputAlert(
            final String title,
            final String message,
            final String negativeButtonText,
            final String positiveButtonText,
            final InputHandler inputHandler,
            final CancelHandler cancelHandler);

    protected abstract MenuDialog _createMenuDialog(final Menu menu);

    public static CCPSDialog createDialog(final Display.DialogType dialogType) {
        return IMPL._createDialog(dialogType);
    }


    /**
     * Semaphore form of the yes/no prompt, for a caller that waits on the semaphore instead of
     * taking a callback.
     */
    public static AlertDialog createSynchronousYesNoPrompt(
            final String title,
            final String message,
            final String positiveButtonText,
            final String negativeButtonText,
            final Semaphore mutex) {
        return IMPL._createSynchronousYesNoPrompt(title, message, positiveButtonText, negativeButtonText, mutex);
    }

    public static AlertDialog createYesNoPrompt(
            final String title,
            final String message,
            final String positiveButtonText,
            final String negativeButtonText,
            final AlertDialogCallback callback) {
        return IMPL._createYesNoPrompt(title, message, positiveButtonText, negativeButtonText, callback);
    }

    public static AlertDialog createAlertDialog(final String alertid) {
        return IMPL._createAlertDialog(alertid);
    }

    public static AlertDialog createCustomAlert(
            final String title,
            final String message,
            final String positiveButtonText) {
        return IMPL._createCustomAlert(title, message, positiveButtonText);
    }

    /**
     * Unlike the yes/no prompts, the negative text comes before the positive text here, so callers
     * must keep that order.
     */
    public static AlertDialog createInputAlert(
            final String title,
            final String message,
            final String negativeButtonText,
            final String positiveButtonText,
            final InputHandler inputHandler,
            final CancelHandler cancelHandler) {
        return IMPL._createInputAlert(title, message, negativeButtonText, positiveButtonText, inputHandler,
                cancelHandler);
    }

    public static MenuDialog createMenuDialog(final Menu menu) {
        return IMPL._createMenuDialog(menu);
    }

    /**
     * Shows the items as a menu dialog, as createMenuDialog shows a Menu: each is listed by its name, and choosing one
     * runs its OnPress and closes the dialog.
     */
    public static void popupContextMenu(final List<? extends MenuItem> menuItems) {
        Menu menu = new Menu();
        // The items are copied into a new ArrayList typed by ListBase because setListItems takes a
        // List of ListBase, and a List of a MenuItem subtype can't be passed as one.
        menu.setListItems(new ArrayList<ListBase>(menuItems));
        // The dialog is shown at once; the caller gets no handle to it.
        createMenuDialog(menu).show();
    }

    /**
     * Handed to createInputAlert along with a CancelHandler, whose cancelled method takes no
     * arguments.
     */
    public interface InputHandler {
        void handleText(String text);
    }

    public interface CancelHandler {
        void cancelled();
    }
}
