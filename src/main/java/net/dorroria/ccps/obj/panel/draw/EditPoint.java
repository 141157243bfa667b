/*
 * Pairs the point shown on screen with the point it edits; clone deep-copies both points and keeps
 * nulls as null.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

final class EditPoint {

    Point displayPoint;
    Point originalPoint;

    public EditPoint() {
    }

    public EditPoint(Point displayPoint, Point originalPoint) {
        this();

        this.displayPoint = displayPoint;
        this.originalPoint = originalPoint;
    }

    @Override
    public final Object clone() {
        EditPoint result = new EditPoint();
        result.displayPoint = (this.displayPoint == null) ? null : (Point) this.displayPoint.clone();
        result.originalPoint = (this.originalPoint != null) ? (Point) this.originalPoint.clone() : null;
        return result;
    }

}
