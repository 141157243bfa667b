package net.dorroria.ccps;

import android.app.Dialog;

/**
 * Creates a new dialog and shows it.
 *
 */
interface DialogCreator {
	/**
	 * Implementations return the dialog already shown.
	 */
	Dialog createDialogAndShow();
}
