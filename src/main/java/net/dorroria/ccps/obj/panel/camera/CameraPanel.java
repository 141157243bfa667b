/*
 * Shared camera panel that creates its platform camera view on first use through createCameraView,
 * runs the on-load action before each render, and forwards view, render and reload calls to it.
 * destroy releases the view and clears it, so a later call builds a new one.
 */
package net.dorroria.ccps.obj.panel.camera;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Camera panel renders a system-overlaid live camera preview for users to take pictures with.
 * 
 */
public abstract class CameraPanel extends Panel {

	protected abstract CameraView createCameraView();

	private CameraView cameraView;

	private CameraView getCameraView() {
		if (cameraView == null) {
			cameraView = createCameraView();
		}
		return cameraView;
	}

	@Override
	public final Object getView() {
		return getCameraView().getView();
	}

	@Override
	public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		handleOnLoadAction(renderState);
		return getCameraView().render(styles, parentView, parent, renderState);
	}

	@Override
	public final void destroy() {
		if (cameraView != null) {
			cameraView.destroy();
			cameraView = null;
		}
	}

	@Override
	protected final void reloadWidget() {
		getCameraView().reload();
	}
}
