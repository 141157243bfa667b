/*
 * Holds one camera preview that serves as both view and render result. destroy releases the active
 * camera and drops the preview, so this object cannot render afterward.
 */
package net.dorroria.ccps.obj.panel.camera;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.media.v2.AndroidCameraPreview;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class AndroidCameraPanelView implements CameraView {

	private AndroidCameraPreview cameraPreview = new AndroidCameraPreview();

	protected AndroidCameraPanelView() {
	}

	@Override
	public final Object getView() {
		return cameraPreview;
	}

	@Override
	public final Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		return cameraPreview;
	}

	@Override
	public final void reload() {
	}

	@Override
	public final void destroy() {
		cameraPreview.destroyActiveCamera();
		cameraPreview = null;
	}
}
