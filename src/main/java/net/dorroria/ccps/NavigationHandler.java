/*
 * Keeps the app's navigation history as a stack of HistoryItem entries in one shared instance,
 * together with the id of the screen currently shown. The stack operations are synchronized on
 * that instance. Entries can also be pushed to or taken from the bottom, and the whole history can
 * be exported and restored as an array. isNavigationBackNeeded reads the top entries and the
 * displayed id to decide whether a back control is needed, gated by the static
 * isUglyBackButtonEnabled switch.
 */
package net.dorroria.ccps;

import java.util.Stack;

public final class NavigationHandler {

    private static NavigationHandler instance;
    private Stack<HistoryItem> historyStack = new Stack<>();
    /**
     * Set through ignoreNextClear(boolean); while it is true, clearHistory leaves the stack as it
     * is.
     */
    private boolean ignoreNextClear = false;
    private String displayedScreenId;

    /**
     * Global switch: when it is false, isNavigationBackNeeded always returns false.
     */
    public static boolean isUglyBackButtonEnabled = true;

    private NavigationHandler() {
    }

    public static NavigationHandler getInstance() {
        if (instance == null) {
            instance = new NavigationHandler();
        }
        return instance;
    }

    /**
     * Returns the entries from bottom to top. Popping fills the array from its end, and pushing it
     * back in index order rebuilds the stack unchanged, so passing this array to
     * restoreHistoryItems reproduces the same history.
     */
    public final synchronized HistoryItem[] savetHistoryItems() {
        HistoryItem[] historyArray = new HistoryItem[historyStack.size()];
        for (int i = historyArray.length - 1; i >= 0; i--) {
            historyArray[i] = historyStack.pop();
        }
        for (HistoryItem history : historyArray) {
            historyStack.push(history);
        }
        return historyArray;
    }

    /**
     * Replaces the history. Items are pushed in array order, so the last element ends up on top,
     * and a null array just empties the history.
     */
    public final synchronized void restoreHistoryItems(HistoryItem[] historyItems) {
        historyStack.clear();
        if (historyItems != null) {
            for (HistoryItem historyItem : historyItems) {
                historyStack.push(historyItem);
            }
        }
    }

    public final synchronized int getHistorySize() {
        return historyStack.size();
    }

    public final synchronized HistoryItem peekAt(int position) {
        return historyStack.elementAt(position);
    }

    public final synchronized boolean hasHistory() {
        return historyStack.size() > 0;
    }

    /**
     * popHistory and peekHistory throw EmptyStackException on an empty history, so callers check
     * hasHistory first.
     */
    public final synchronized HistoryItem popHistory() {
        return historyStack.pop();
    }

    public final synchronized HistoryItem peekHistory() {
        return historyStack.peek();
    }

    /**
     * Takes the oldest entry, or returns null when the history is empty.
     */
    public final synchronized HistoryItem popHistoryFrontOfStack() {
        return historyStack.size() > 0 ? historyStack.remove(0) : null;
    }

    public final synchronized void pushHistoryFrontOfStack(HistoryItem historyItem) {
        historyStack.add(0, historyItem);
    }

    public final synchronized void pushHistory(HistoryItem historyItem) {
        historyStack.push(historyItem);
    }

    /**
     * Once ignoreNextClear(true) has been called, clears are skipped. The flag is not reset here,
     * so it stays in force until ignoreNextClear(false) is called.
     */
    public final synchronized void clearHistory() {
        if (!ignoreNextClear) {
            historyStack.clear();
        }
    }

    /**
     * screenId must be non-null; every entry with that id is counted.
     */
    public final synchronized int getHistoryScreenCount(String screenId) {
        int counter = 0;
        for (HistoryItem item : historyStack) {
            if (screenId.equals(item.getScreenId())) {
                counter++;
            }
        }
        return counter;
    }

    public final synchronized void ignoreNextClear(boolean ignoreNextClear) {
        this.ignoreNextClear = ignoreNextClear;
    }

    /**
     * Removes only the last matching entry, the one nearest the top; nothing happens if no entry
     * matches.
     */
    public final synchronized void removeHistoryWithId(String screenElementId) {
        int counter = 0;
        int foundIndex = -1;
        for (HistoryItem item : historyStack) {
            if (item.getScreenId().equals(screenElementId)) {
                foundIndex = counter;
            }
            counter++;
        }
        if (foundIndex >= 0) {
            historyStack.remove(foundIndex);
        }
    }

    public final void setDisplayedScreenId(String screenId) {
        displayedScreenId = screenId;
    }

    public final String getDisplayedScreenId() {
        return displayedScreenId;
    }

    /**
     * True when the top entry is on main and screenId is the displayed screen. It is also true
     * when screenId is the top entry and that entry is on main or the entry below has the same
     * location. Example: A/popup then B/popup with screenId B gives true, while A/main then
     * B/popup gives false.
     */
    public final boolean isNavigationBackNeeded(String screenId) {
        if (isUglyBackButtonEnabled && screenId != null && hasHistory()) {
            try {
                int currentPosition = getHistorySize() - 1;
                HistoryItem currentHistoryItem = peekAt(currentPosition);
                if (currentHistoryItem.getHistoryLocation() == HistoryItem.HistoryLocation.main
                        && screenId.equals(displayedScreenId)) {

                    return true;
                } else {
                    // same screen id on top of the history: compare with the previous entry
                    if (screenId.equals(currentHistoryItem.getScreenId())) {
                        // With a single entry, currentPosition is 0, so this asks for index -1 and
                        // throws, and the catch turns that into false.
                        HistoryItem previousHistoryItem = peekAt(currentPosition - 1);
                        if (currentHistoryItem.getHistoryLocation() == previousHistoryItem.getHistoryLocation() ||
                                currentHistoryItem.getHistoryLocation() == HistoryItem.HistoryLocation.main) {
                            return true;
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException exception) {
                // fewer than two history entries
            }
        }
        return false;
    }

}
