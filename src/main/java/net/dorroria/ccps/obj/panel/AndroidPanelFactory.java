/*
 * Supplies the Android implementation for each panel type through overrides of PanelFactory's
 * protected underscore hooks. Each override builds a new instance on every call, with no caching
 * or shared state, so every panel object gets its own Android view state.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.obj.panel.arcmenu.AndroidArcMenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.AndroidArcMenuPanel;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuPanel;
import net.dorroria.ccps.obj.panel.camera.AndroidCameraPanel;
import net.dorroria.ccps.obj.panel.camera.CameraPanel;
import net.dorroria.ccps.obj.panel.chart.AndroidLineChartPanel;
import net.dorroria.ccps.obj.panel.chart.LineChartPanel;
import net.dorroria.ccps.obj.panel.draw.AndroidDrawCanvasPanel;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.image.AndroidImagePanel;
import net.dorroria.ccps.obj.panel.image.ImagePanel;
import net.dorroria.ccps.obj.panel.magnifier.AndroidMagnifierPanel;
import net.dorroria.ccps.obj.panel.magnifier.MagnifierPanel;
import net.dorroria.ccps.obj.panel.map.AndroidMapPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.swipepanel.AndroidSwipePanel;
import net.dorroria.ccps.obj.panel.swipepanel.SwipePanel;
import net.dorroria.ccps.obj.panel.video.AndroidVideoPanel;
import net.dorroria.ccps.obj.panel.video.VideoPanel;

/**
 * All hooks are final and so is the class, so subclassing cannot change this mapping from abstract
 * panel types to Android classes.
 */
public final class AndroidPanelFactory extends PanelFactory {

	@Override
	protected final ArcMenuPanel _getArcMenuPanel() {
		return new AndroidArcMenuPanel();
	}

	@Override
	protected final ArcMenuItem _getArcMenuItem() {
		return new AndroidArcMenuItem();
	}

	/**
	 * Color picker panels map to AndroidColorPickerPanel, which keeps its color in step with an
	 * Android picker widget.
	 */
	@Override
	protected final ColorPickerPanel _getColorPickerPanel() {
		return new AndroidColorPickerPanel();
	}

	/**
	 * Linear panels map to AndroidLinearPanel, which renders its children into a CSLTLinearLayout.
	 */
	@Override
	protected final LinearPanel _getLinearPanel() {
		return new AndroidLinearPanel();
	}

	@Override
	protected final MapPanel _getMapPanel() {
		return new AndroidMapPanel();
	}

	@Override
	protected final ProgressPanel _getProgressPanel() {
		return new AndroidProgressPanel();
	}

	@Override
	protected final SwipePanel _getSwipePanel() {
		return new AndroidSwipePanel();
	}

	/**
	 * Grid panels map to AndroidGridPanel, whose GridView gets cells only for dynamic panels.
	 */
	@Override
	protected final GridPanel _getGridPanel() {
		return new AndroidGridPanel();
	}

	@Override
	protected final TablePanel _getTablePanel() {
		return new AndroidTablePanel();
	}

	@Override
	protected final MagnifierPanel _getMagnifierPanel() {
		return new AndroidMagnifierPanel();
	}

	@Override
	protected final DrawCanvasPanel _getDrawCanvasPanel() {
		return new AndroidDrawCanvasPanel();
	}

	@Override
	protected final ImagePanel _getImagePanel() {
		return new AndroidImagePanel();
	}

	@Override
	protected final LineChartPanel _getLineChartPanel() {
		return new AndroidLineChartPanel();
	}

	@Override
	protected final VideoPanel _getVideoPanel() {
		return new AndroidVideoPanel();
	}

	@Override
	protected final CameraPanel _getCameraPanel() {
		return new AndroidCameraPanel();
	}
}
