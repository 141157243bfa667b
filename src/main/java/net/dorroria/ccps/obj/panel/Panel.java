package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;

import net.dorroria.ccps.obj.widget.Widget;

public abstract class Panel extends Widget {
    /**
     * This is null until setPanelOverlays is called. The getter returns this same list, not a
     * copy.
     */
    protected ArrayList<Overlay> panelOverlays;

    /**
     * Returns the overlays of this panel.
     *
     * @return A List of Overlay objects.
     */
    public final ArrayList<Overlay> getPanelOverlays() {
        return panelOverlays;
    }

    public final void setPanelOverlays(ArrayList<Overlay> overlays) {
        panelOverlays = overlays;
    }
}
