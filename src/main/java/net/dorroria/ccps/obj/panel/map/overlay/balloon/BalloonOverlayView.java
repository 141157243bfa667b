/*
 * The operations a map balloon view provides: text, attached data, map position and visibility.
 */
package net.dorroria.ccps.obj.panel.map.overlay.balloon;

import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

/**
 * View interface for information popup balloons.
 */
public interface BalloonOverlayView {

    void setText(CharSequence title, CharSequence description);

    void setData(Object data);

    void setPoint(PointD point);

    boolean isVisible();

    void setVisible(boolean visible);
}
