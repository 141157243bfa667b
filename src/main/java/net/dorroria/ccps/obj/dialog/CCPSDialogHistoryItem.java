package net.dorroria.ccps.obj.dialog;

import net.dorroria.ccps.HistoryItem;

/**
 * Item to keep track of dialog history
 *
 */
public final class CCPSDialogHistoryItem extends HistoryItem {
    /**
     * Kept fixed so that serialized history items remain readable.
     */
    private static final long serialVersionUID = 8289983404099674547L;

    /**
     * Stored so that going back to this screen restores whether an outside touch cancels it.
     * navigateBack passes this value to showScreen.
     */
    private boolean cancelOnTouchOutside;

    /**
     * Navigation history item for a dialog screen.
     *
     * @param id                        Screen ID
     * @param loc                       History Location -- either modal or popup
     * @param cancelOnTouchOutside      If it was allowed to dismiss the dialog by touching outside the dialog
     */
    public CCPSDialogHistoryItem(String id, HistoryLocation loc, boolean cancelOnTouchOutside) {
        super(id, loc);

        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    /**
     * Get the cancel on touch outside property.
     * @return True if dialog cancels when user touches outside of the dialog.
     */
    public final boolean isCancelOnTouchOutside() {
        return cancelOnTouchOutside;
    }
}
