/*
 * Serializable record of one navigation step: the id of a shown screen and where it was shown
 * (main, popup or modal), as kept in the navigation history stack.
 */
package net.dorroria.ccps;

import java.io.Serializable;

public class HistoryItem implements Serializable {

    private static final long serialVersionUID = 8172798331382154758L;

    public enum HistoryLocation {
        main, popup, modal
    };

    private String screenId;
    private HistoryLocation historyLocation;

    public HistoryItem(String screenId, HistoryLocation historyLocation) {
        this.screenId = screenId;
        this.historyLocation = historyLocation;
    }

    public final String getScreenId() {
        return screenId;
    }

    public final HistoryLocation getHistoryLocation() {
        return historyLocation;
    }
}
