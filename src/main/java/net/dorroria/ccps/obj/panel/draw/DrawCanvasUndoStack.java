/*
 * Undo and redo history of draw states. The top of undoStack is the latest committed state, and
 * currentState is a separate working copy that the setters change. pushState commits the working
 * copy. undo and redo move entries between the two deques, rebuild currentState as a clone of the
 * new top, and put the stored draw mode back on the panel. Changes are announced through
 * UndoStackChanged and EditPointFeatureChanged events.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.Deque;
import java.util.LinkedList;

import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.obj.panel.draw.events.EditPointFeatureChanged;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;

public final class DrawCanvasUndoStack {
    private DrawCanvasPanel panel;
    final Deque<DrawCanvasState> undoStack;
    final Deque<DrawCanvasState> redoStack;
    DrawCanvasState currentState;

    /**
     * clearStack leaves one empty base state on undoStack, so canUndo is false until the first
     * push.
     */
    DrawCanvasUndoStack(DrawCanvasPanel panel) {
        this.panel = panel;
        undoStack = new LinkedList<DrawCanvasState>();
        redoStack = new LinkedList<DrawCanvasState>();
        clearStack();
    }

    /**
     * Takes over the old view's deques and current state by reference, without copying them; only
     * each reticle is replaced by one the new view clones.
     */
    public DrawCanvasUndoStack(DrawCanvasView oldView, DrawCanvasView newView) {
        this.panel = oldView.panel;
        undoStack = oldView.undoStack.undoStack;
        for (DrawCanvasState state : undoStack) {
            fixState(state, newView);
        }
        redoStack = oldView.undoStack.redoStack;
        for (DrawCanvasState state : redoStack) {
            fixState(state, newView);
        }
        currentState = oldView.undoStack.currentState;
        if (currentState != null) {
            fixState(currentState, newView);
        }
    }

    private static void fixState(DrawCanvasState state, DrawCanvasView newView) {
        DrawCanvasView.Reticle reticle = state.reticle;
        if (reticle != null) {
            state.reticle = newView.createClonedReticle(reticle);
        }
    }

    final void pushState() {
        synchronized (this) {
            // A new commit makes every redoable state unreachable, so the redo side is emptied.
            redoStack.clear();

            // Size one means only the base state exists. It has no reticle or draw mode recorded
            // yet, so they are filled in now, and undoing back to the base later restores them.
            if (undoStack.size() == 1) {
                // First push: fill in the initial state's reticle and draw mode
                if (currentState.reticle != null && undoStack.peek().reticle == null) {
                    undoStack.peek().reticle = currentState.reticle.clone();
                }
                undoStack.peek().drawMode = panel.drawMode;
            }
            // The working copy is replaced by a clone and a second clone is pushed, so later edits
            // to currentState never change the committed entry.
            currentState = currentState.cloneState();
            currentState.drawMode = panel.drawMode;
            undoStack.push(currentState.cloneState());
        }
        EventManager.getInstance().fireEvent(new UndoStackChanged());
    }

    final boolean canUndo() {
        // The base state is never popped; for example, with [S2, S1, base] undo is allowed twice.
        return (undoStack.size() > 1);
    }

    final void undo() {
        if (canUndo()) {
            // Example: with undo [S2, S1, base], one undo leaves undo [S1, base] and redo [S2],
            // and currentState becomes a clone of S1.
            redoStack.push(undoStack.pop());
            currentState = undoStack.peek().cloneState();

            // Restore the draw mode of the state
            panel.drawMode = currentState.drawMode;

            EventManager.getInstance().fireEvent(new UndoStackChanged());
            EventManager.getInstance().fireEvent(new EditPointFeatureChanged());
        }
    }

    final boolean canRedo() {
        return (!redoStack.isEmpty());
    }

    final void redo() {
        if (canRedo()) {
            undoStack.push(redoStack.pop());
            currentState = undoStack.peek().cloneState();

            // Restore the draw mode of the state
            panel.drawMode = currentState.drawMode;

            EventManager.getInstance().fireEvent(new UndoStackChanged());
            EventManager.getInstance().fireEvent(new EditPointFeatureChanged());
        }
    }

    final void setReticle(DrawCanvasView.Reticle reticle) {
        // The setters change only the working copy; nothing is recorded in history until pushState
        // runs.
        currentState.reticle = reticle;
    }

    final void setActiveFeature(DrawCanvasFeature activeFeature) {
        currentState.activeFeature = activeFeature;
    }

    final void setEditPointFeature(EditPointFeature editPointFeature) {
        currentState.editPointFeature = editPointFeature;
        EventManager.getInstance().fireEvent(new EditPointFeatureChanged());
    }

    final void setSelectedIndex(int selectedIndex) {
        currentState.selectedIndex = selectedIndex;
    }

    final void setScrollPointAdded(boolean scrollPointAdded) {
        currentState.scrollPointAdded = scrollPointAdded;
    }

    /**
     * Both the undo and the redo side are reset.
     */
    final void clearStack() {
        undoStack.clear();
        redoStack.clear();
        undoStack.push(new DrawCanvasState());
        currentState = new DrawCanvasState();
    }

}
