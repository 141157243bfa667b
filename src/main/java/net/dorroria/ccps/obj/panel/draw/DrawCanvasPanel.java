/*
 * Panel that scripts use to drive a drawing surface: it keeps the current draw mode and forwards
 * drawing, editing and undo commands to a DrawCanvasView, which subclasses assign. Most
 * script-callable methods null-check drawCanvasView and do nothing, or return null or false, when
 * no view exists. Mode changes, selection, edits and additions run any script actions attached to
 * the panel, and findActions looks those actions up only once. destroy keeps the detached view as
 * a snapshot, and the next render after a new view is assigned copies the snapshot into it, so the
 * drawing and its undo history survive a view rebuild.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnAdd;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnDeselect;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnSelect;
import net.dorroria.ccps.obj.dialog.DialogFactory;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

public abstract class DrawCanvasPanel extends Panel implements DrawCanvas {
    protected DrawCanvasView drawCanvasView = null;
    /**
     * Holds the view detached by destroy until render copies its state into the replacement view;
     * render then clears it, so each snapshot is applied only once.
     */
    private DrawCanvasView drawCanvasViewSnapshot = null;
    protected boolean currentlyEditing = false;
    protected DisplayableFeature currentlySelectedFeature;
    protected DrawMode drawMode = DrawMode.None;
    protected Style defaultStyle = null;
    private OnChange onChangeAction = null;
    private OnSelect onSelectAction = null;
    private OnDeselect onDeselectAction = null;
    private OnEdit onEditAction = null;
    private OnAdd onAddAction = null;
    /**
     * Once findActions has set this to true, the five cached action fields are never looked up
     * again.
     */
    boolean actionsFound = false;
    protected DrawCanvasHost drawCanvasHost;
    protected FeatureRenderer featureRenderer = new FeatureRenderer();
    protected DrawCanvasConverter drawCanvasConverter = new DrawCanvasConverter();

    public DrawCanvasPanel() {
        super();
    }

    @ScriptCallable
    public void setSRS(SRS srs) {
        if (drawCanvasView != null) {
            drawCanvasView.setSrs(srs);
        }
    }

    @ScriptCallable
    public DrawCanvasView getDrawCanvasView() {
        return drawCanvasView;
    }

    @Override
    @ScriptCallable
    public void setDrawCanvasHost(DrawCanvasHost drawCanvasHost) {
        this.drawCanvasHost = drawCanvasHost;
    }

    @ScriptCallable
    public void setDrawCanvasConverter(DrawCanvasConverter drawCanvasConverter) {
        this.drawCanvasConverter = drawCanvasConverter;
    }

    @ScriptCallable
    public void setDefaultStyle(Style defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    @ScriptCallable
    public Style getDefaultStyle() {
        return this.defaultStyle;
    }

    @Override
    public final Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        Object _view = getView();

        // The load action runs before any snapshot is restored, so its script still sees the new
        // view's initial state.
        handleOnLoadAction(renderState);
        // Restoring needs both a new view and a snapshot from destroy; afterwards the undo stack
        // has changed, so listeners are told to refresh their undo and redo state.
        if (drawCanvasView != null && drawCanvasViewSnapshot != null) {
            drawCanvasView.copyFrom(drawCanvasViewSnapshot);
            drawCanvasViewSnapshot = null;
            EventManager.getInstance().fireEvent(new UndoStackChanged());
        }

        return _view;
    }

    @Override
    protected final void reloadWidget() {
    }

    @ScriptCallable
    public void reset() {
        if (drawCanvasView != null) {
            drawCanvasView.reset();
        }
    }

    @ScriptCallable
    public void cancelEditing() {
        if (drawCanvasView != null) {
            drawCanvasView.cancelEditing();
        }
    }

    @ScriptCallable
    public void flushAllFeatures() {
        // The mode reset is posted to the UI thread, so it has not happened yet when this method
        // returns.
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNoDrawMode();
            }
        });
    }

    @ScriptCallable
    public boolean isDrawing() {
        return !drawMode.equals(DrawMode.None);
    }

    @ScriptCallable
    public void finishDrawing() {
        if (drawCanvasView != null) {
            drawCanvasView.finishDrawing();
        }
    }

    @ScriptCallable
    public void setNoDrawMode() {
        // The mode is switched first, so the change action runs before the view finalizes the
        // feature in progress.
        setDrawMode(DrawMode.None);
        if (drawCanvasView != null) {
            drawCanvasView.finalizeFeature();
        }
    }

    @ScriptCallable
    public void setBoxDrawMode() {
        setDrawMode(DrawMode.Box);
    }

    @ScriptCallable
    public void setPathDrawMode() {
        setDrawMode(DrawMode.Path);
    }

    @ScriptCallable
    public void setRegionDrawMode() {
        setDrawMode(DrawMode.Region);
    }

    @ScriptCallable
    public void setCircleDrawMode() {
        setDrawMode(DrawMode.Circle);
    }

    @ScriptCallable
    public void setBufferedPointDrawMode() {
        setDrawMode(DrawMode.BufferedPoint);
    }

    @ScriptCallable
    public void setFreeDrawMode() {
        setDrawMode(DrawMode.Free);
    }

    @ScriptCallable
    public void setPointDrawMode() {
        setDrawMode(DrawMode.Point);
    }

    @ScriptCallable
    public void setTextDrawMode() {
        setDrawMode(DrawMode.Text);
        // The mode is set to Text before the dialog opens; Ok builds a text feature through
        // _handleText, and Cancel drops back to no draw mode.
        DialogFactory.createInputAlert("Text Entry", "Enter your text below:", "Cancel", "Ok", new DialogFactory.InputHandler() {
            @Override
            public void handleText(String optionalText) {
                _handleText(optionalText);
            }
        }, new DialogFactory.CancelHandler() {
            @Override
            public void cancelled() {
                setNoDrawMode();
            }
        }).show();
    }

    /**
     * Uses the current drawMode, which stays Text unless it was changed while the dialog was open.
     * A non-null drawCanvasView is required here.
     */
    protected final void _handleText(String optionalText) {
        DrawCanvasFeature feature = new DrawCanvasFeature(drawMode, defaultStyle);
        feature.setText(optionalText);
        drawCanvasView.setActiveFeature(feature);
    }

    /**
     * The change action runs on every call, even when the new mode equals the old one, and the
     * view is then asked to repaint for the new mode.
     */
    private void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
        findActions();
        if (onChangeAction != null) {
            ScriptRunner.runScript(this.onChangeAction.getScript(), this, onChangeAction.isAsynchronous());
        }
        if (drawCanvasView != null) {
            drawCanvasView.postInvalidate();
        }
    }

    @ScriptCallable
    public String getDrawMode() {
        return drawMode.toString();
    }

    protected final void handleOnSelect() {
        findActions();
        if (onSelectAction != null) {
            ScriptRunner.runScript(this.onSelectAction.getScript(), this, onSelectAction.isAsynchronous());
        }
    }

    protected final void handleOnDeselect() {
        // No findActions call is made here, so this relies on an earlier mode change, select, edit
        // or add having cached the actions; until then the field is null and nothing runs.
        if (onDeselectAction != null) {
            ScriptRunner.runScript(this.onDeselectAction.getScript(), this, onDeselectAction.isAsynchronous());
        }
    }

    protected final void handleOnEdit() {
        findActions();
        if (onEditAction != null) {
            ScriptRunner.runScript(this.onEditAction.getScript(), this, onEditAction.isAsynchronous());
        }
    }

    protected final void handleOnAdd() {
        findActions();
        if (onAddAction != null) {
            ScriptRunner.runScript(this.onAddAction.getScript(), this, onAddAction.isAsynchronous());
        }
    }

    private void findActions() {
        if (!actionsFound) {
            onChangeAction = findAction(OnChange.class);
            onSelectAction = findAction(OnSelect.class);
            onDeselectAction = findAction(OnDeselect.class);
            onEditAction = findAction(OnEdit.class);
            onAddAction = findAction(OnAdd.class);
            actionsFound = true;
        }
    }

    @ScriptCallable
    public boolean isActiveFeatureAPath() {
        // Requires both a view and an active feature; either one being null ends in a
        // NullPointerException.
        return drawCanvasView.getActiveFeature().getDrawMode().equals(DrawMode.Path);
    }

    @ScriptCallable
    public boolean hasSelectedFeature() {
        // currentlyEditing is set only by subclasses, so an active feature alone does not count as
        // selected.
        return currentlyEditing && drawCanvasView != null && drawCanvasView.getActiveFeature() != null;
    }

    @ScriptCallable
    public DrawCanvasFeature getSelectedFeature() {
        // Returns the same feature as getActiveFeature and does not check currentlyEditing.
        return drawCanvasView != null ? drawCanvasView.getActiveFeature() : null;
    }

    @ScriptCallable
    public DrawCanvasFeature getActiveFeature() {
        return drawCanvasView != null ? drawCanvasView.getActiveFeature() : null;
    }

    @ScriptCallable
    public void redrawFeatures() {
        if (drawCanvasView != null) {
            drawCanvasView.postInvalidate();
        }
    }

    @ScriptCallable
    public void deleteAllFeatures() {
        // The selection is cleared on the view first; the host then removes every feature it
        // holds, if a host was set.
        deleteSelectedFeature();
        if (drawCanvasHost != null) {
            drawCanvasHost.clearAllDrawCanvasFeatures();
        }
    }

    @ScriptCallable
    public void deleteSelectedFeature() {
        if (drawCanvasView != null) {
            drawCanvasView.clearSelectedFeature();
            drawCanvasView.invalidate();
        }
    }

    @ScriptCallable
    public List<Point> getPoints() {
        return drawCanvasView != null ? drawCanvasView.getPoints() : null;
    }

    @ScriptCallable
    public Geometry getGeometry() {
        // Builds a throwaway feature from the active feature's mode, the panel's default style and
        // the view's points, only to derive the geometry. Needs a view and an active feature.
        DrawCanvasFeature drawCanvasFeature =
                new DrawCanvasFeature(drawCanvasView.getActiveFeature().getDrawMode(), defaultStyle);
        drawCanvasFeature.setPoints(drawCanvasView.getPoints());
        return drawCanvasFeature.getGeometry();
    }

    @ScriptCallable
    public boolean canUndo() {
        return (drawCanvasView != null && drawCanvasView.canUndo());
    }

    @ScriptCallable
    public void undo() {
        if (drawCanvasView != null) {
            drawCanvasView.undo();
        }
    }

    @ScriptCallable
    public boolean canRedo() {
        return (drawCanvasView != null && drawCanvasView.canRedo());
    }

    @ScriptCallable
    public void redo() {
        if (drawCanvasView != null) {
            drawCanvasView.redo();
        }
    }

    @ScriptCallable
    public void clearRedoStack() {
        if (drawCanvasView != null) {
            drawCanvasView.clearRedo();
        }
    }

    @ScriptCallable
    public boolean canDeleteNode() {
        // Without a view there is nothing to delete, so the answer is false.
        return drawCanvasView != null ? drawCanvasView.canDeleteNode() : false;
    }

    @ScriptCallable
    public void deleteNode() {
        if (drawCanvasView != null) {
            drawCanvasView.deleteNode();
        }
    }

    @ScriptCallable
    public boolean canFinish() {
        return drawCanvasView != null ? drawCanvasView.canFinish() : false;
    }

    @Override
    public final void destroy() {
        if (drawCanvasView != null) {
            // The buffer is cleared and the view destroyed before it is kept as the snapshot that
            // render later copies from.
            drawCanvasView.clearBuffer();
            drawCanvasView.destroy();
            drawCanvasViewSnapshot = drawCanvasView;
            drawCanvasView = null;
        }
    }

    /**
     * getDrawMode returns the constant's name as a string, for example "BufferedPoint".
     */
    public enum DrawMode {
        Box,
        BufferedPoint,
        Circle,
        Free,
        None,
        Path,
        Point,
        Region,
        Text
    }
}
