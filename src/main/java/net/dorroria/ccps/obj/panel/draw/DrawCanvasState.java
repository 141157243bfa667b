/*
 * One step of drawing state: reticle, active feature, edit handle, selected index, scroll-point
 * flag, draw mode and points. cloneState builds a deep copy for undo entries, so a stored entry
 * shares no mutable points with the live state. It also keeps identity links, so the edit handle's
 * original point and the active feature both refer to the cloned objects in the cloned list.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public final class DrawCanvasState {
    DrawCanvasView.Reticle reticle;
    DrawCanvasFeature activeFeature = null;
    EditPointFeature editPointFeature;
    int selectedIndex = -1;
    boolean scrollPointAdded = false;
    DrawCanvasPanel.DrawMode drawMode = DrawCanvasPanel.DrawMode.None;
    List<Point> points = new ArrayList<Point>();

    DrawCanvasState() {
    }

    final DrawCanvasState cloneState() {
        DrawCanvasState clonedState = new DrawCanvasState();
        if (reticle != null) {
            clonedState.reticle = reticle.clone();
        }
        // Keyed by reference rather than equals, so two equal but distinct points still get
        // separate clones.
        Map<Point, Point> pointMap = new IdentityHashMap<Point, Point>();
        if (editPointFeature != null) {
            clonedState.editPointFeature = editPointFeature.clone();
            // The map is still empty here, so this lookup finds nothing and the else branch
            // records the original point against the clone made by EditPointFeature.clone.
            if (editPointFeature.getPoint() != null && editPointFeature.getPoint().originalPoint != null) {
                Point clonedPoint = pointMap.get(editPointFeature.getPoint().originalPoint);
                if (clonedPoint != null) {
                    clonedState.editPointFeature.getPoint().originalPoint = clonedPoint;
                } else {
                    pointMap.put(editPointFeature.getPoint().originalPoint, clonedState.editPointFeature.getPoint().originalPoint);
                }
            }
        }
        if (points != null) {
            clonedState.points = new ArrayList<Point>();
            for (Point point : points) {
                // A point already in the map reuses its clone. Example: points [A, B] with edit
                // original point B; the map holds B to B', A becomes A', and B reuses B', giving
                // [A', B'] with the edit handle pointing at B'.
                Point clonedPoint = pointMap.get(point);
                if (clonedPoint == null) {
                    clonedPoint = (Point) point.clone();
                    pointMap.put(point, clonedPoint);
                }
                clonedState.points.add(clonedPoint);
                if (editPointFeature != null && editPointFeature.getPoint() != null && editPointFeature.getPoint().originalPoint == point) {
                    clonedState.editPointFeature.getPoint().originalPoint = clonedPoint;
                }
            }
        }
        if (activeFeature != null) {
            clonedState.activeFeature = activeFeature.clone();
            // The cloned feature gets the cloned list itself, so the feature and the state share
            // one point list.
            clonedState.activeFeature.setPoints(clonedState.points);
        }
        clonedState.selectedIndex = selectedIndex;
        clonedState.drawMode = drawMode;
        clonedState.scrollPointAdded = scrollPointAdded;
        return clonedState;
    }

}
