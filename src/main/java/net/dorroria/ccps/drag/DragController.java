package net.dorroria.ccps.drag;

import java.util.ArrayList;
import java.util.List;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a dragged view over the registered drop targets. The container view passes its key and
 * touch events here first; while a drag runs the controller takes them, tells the target under
 * the finger (onDragOver) and ends the drag on finger up (onDropCompleted).
 */
public class DragController {
    private final List<DropTarget> dropTargets = new ArrayList<DropTarget>();
    private DragListener dragListener;
    private boolean verticalDragOnly;
    private boolean dragging;
    private DragSource dragSource;
    private Object dragInfo;

    public void setVerticalDragOnly(boolean verticalDragOnly) {
        this.verticalDragOnly = verticalDragOnly;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void addDropTarget(DropTarget dropTarget) {
        dropTargets.add(dropTarget);
    }

    public boolean isDragging() {
        return dragging;
    }

    public void startDrag(View view, DragSource source, Object dragInfo) {
        this.dragSource = source;
        this.dragInfo = dragInfo;
        this.dragging = true;
        view.setPressed(false);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return dragging;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return dragging;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a drag runs, the events go to the container instead of the touched child.
        boolean wasDragging = dragging;
        if (wasDragging) {
            onTouchEvent(event);
        }
        return wasDragging;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            DropTarget target = findDropTarget((int) event.getRawX(), (int) event.getRawY());
            if (target != null) {
                target.onDragOver(dragInfo);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            DragSource source = dragSource;
            dragging = false;
            dragSource = null;
            dragInfo = null;
            source.onDropCompleted();
        }
        return true;
    }

    private DropTarget findDropTarget(int x, int y) {
        int[] location = new int[2];
        for (DropTarget target : dropTargets) {
            View view = (View) target;
            if (!view.isShown()) {
                continue;
            }
            view.getLocationOnScreen(location);
            if (y >= location[1] && y < location[1] + view.getHeight()
                    && (verticalDragOnly || (x >= location[0] && x < location[0] + view.getWidth()))) {
                return target;
            }
        }
        return null;
    }
}
