/*
 * Static access point for creating the platform's panel types. Each static getter forwards to the
 * matching abstract _get method on the instance held in IMPL. A platform must assign IMPL before
 * any getter is used; while it is null, every getter throws NullPointerException.
 * LinearPanel.clone also creates its copy through this class.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuPanel;
import net.dorroria.ccps.obj.panel.camera.CameraPanel;
import net.dorroria.ccps.obj.panel.chart.LineChartPanel;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.image.ImagePanel;
import net.dorroria.ccps.obj.panel.magnifier.MagnifierPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.swipepanel.SwipePanel;
import net.dorroria.ccps.obj.panel.video.VideoPanel;

public abstract class PanelFactory {
    /**
     * Public and mutable with no synchronization. Assigning a new implementation changes what
     * every later getter call returns.
     */
    public static PanelFactory IMPL = null;

    public static ArcMenuPanel getArcMenuPanel() {
        // This getter and every one below it add no logic; the concrete type and whether the
        // object is new depend entirely on the implementation.
        return IMPL._getArcMenuPanel();
    }

    public static ArcMenuItem getArcMenuItem() {
        return IMPL._getArcMenuItem();
    }

    public static ColorPickerPanel getColorPickerPanel() {
        return IMPL._getColorPickerPanel();
    }

    /**
     * LinearPanel.clone calls this, so cloning a linear panel also needs IMPL to be set.
     */
    public static LinearPanel getLinearPanel() {
        return IMPL._getLinearPanel();
    }

    public static MapPanel getMapPanel() {
        return IMPL._getMapPanel();
    }

    public static ProgressPanel getProgressPanel() {
        return IMPL._getProgressPanel();
    }

    public static SwipePanel getSwipePanel() {
        return IMPL._getSwipePanel();
    }

    public static GridPanel getGridPanel() {
        return IMPL._getGridPanel();
    }

    public static TablePanel getTablePanel() {
        return IMPL._getTablePanel();
    }

    public static MagnifierPanel getMagnifierPanel() {
        return IMPL._getMagnifierPanel();
    }

    public static DrawCanvasPanel getDrawCanvasPanel() {
        return IMPL._getDrawCanvasPanel();
    }

    public static ImagePanel getImagePanel() {
        return IMPL._getImagePanel();
    }

    public static VideoPanel getVideoPanel() {
        return IMPL._getVideoPanel();
    }

    public static LineChartPanel getLineChartPanel() {
        return IMPL._getLineChartPanel();
    }

    public static CameraPanel getCameraPanel() {
        return IMPL._getCameraPanel();
    }

    /**
     * A platform subclass implements one method for each panel type, matching the static getters
     * one to one.
     */
    protected abstract ArcMenuPanel _getArcMenuPanel();

    protected abstract ArcMenuItem _getArcMenuItem();

    protected abstract ColorPickerPanel _getColorPickerPanel();

    protected abstract LinearPanel _getLinearPanel();

    protected abstract MapPanel _getMapPanel();

    protected abstract ProgressPanel _getProgressPanel();

    protected abstract SwipePanel _getSwipePanel();

    protected abstract GridPanel _getGridPanel();

    protected abstract TablePanel _getTablePanel();

    protected abstract MagnifierPanel _getMagnifierPanel();

    protected abstract DrawCanvasPanel _getDrawCanvasPanel();

    protected abstract ImagePanel _getImagePanel();

    protected abstract VideoPanel _getVideoPanel();

    protected abstract LineChartPanel _getLineChartPanel();

    protected abstract CameraPanel _getCameraPanel();
}
