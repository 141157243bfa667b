package net.dorroria.ccps;

import android.app.Dialog;

/**
 * Holds a dialog that is created and shown on demand by a DialogCreator.
 *
 */
final class DialogWrapper {
	private DialogCreator dialogCreator;
	Dialog dialog = null;
	
	public DialogWrapper(DialogCreator _dialogCreator) {
		dialogCreator = _dialogCreator;
	}
	
	public final boolean isShowing() {
		return dialog != null ? dialog.isShowing() : false;
	}
	
	/**
	 * Creates at most one dialog; further calls do nothing while a reference is held, even if that
	 * dialog is no longer showing.
	 */
	public final void show() {
		if(dialog == null) {
			dialog = dialogCreator.createDialogAndShow();
		}
	}
	
	public final void dismiss() {
		if(dialog != null) {
			dialog.dismiss();
			// Clearing the reference lets the next show() build a fresh dialog.
			dialog = null;
		}
	}
}
