/*
 * Dialog that hosts screens by id, dismisses one screen or cancels all, and toggles a dimmed
 * backdrop.
 */
package net.dorroria.ccps.obj.dialog;

import net.dorroria.ccps.RenderState;

public interface CCPSDialog extends Dialog {
    String getCurrentScreenId();
    boolean dismissScreen(String id);
    boolean cancelDialog();
    void showGlassStyle(Boolean val);
    void showScreen(String screenId, RenderState state, boolean cancelOnTouchOutside);
    boolean isShowing();
}
