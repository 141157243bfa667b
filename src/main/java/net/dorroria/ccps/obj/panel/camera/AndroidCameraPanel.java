/*
 * Wraps the live camera preview produced by the base class in a RelativeLayout sized from
 * script-set options, draws a frame around it, and lets scripts take photos. Each render first
 * detaches the preview from any earlier parent, because the same preview view is reused across
 * renders. The size comes from a screen percentage if one is set, otherwise from width and height
 * in dips; any dimension left unset fills the layout.
 */
package net.dorroria.ccps.obj.panel.camera;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.media.v2.AndroidCameraPreview;
import net.dorroria.ccps.media.v2.CapturePhotoCallback;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.overlay.NeedsSystemOverlay;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.function.Functions;

/**
 * Camera panel renders a system-overlaid live camera preview for users to take pictures with.
 * 
 */
public final class AndroidCameraPanel extends CameraPanel implements NeedsSystemOverlay {

	@Override
	protected final CameraView createCameraView() {
		return new AndroidCameraPanelView();
	}

	private AndroidCameraPreview cameraPreview;
	private Integer sizePercent;
	private Integer width;
	private Integer height;

	@Override
	public final Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		// The cast holds because createCameraView returns AndroidCameraPanelView, whose render
		// returns its AndroidCameraPreview.
		cameraPreview = (AndroidCameraPreview) super.render(styles, parentView, parent, renderState);
		
		// A view that still has a parent cannot be added again; addView would throw.
		if (cameraPreview.getParent() != null) {
			((ViewGroup)cameraPreview.getParent()).removeView(cameraPreview);	
		}
		
		RelativeLayout rl = new RelativeLayout(ActivityRegistry.getCurrentInstance());

		// The panel's style is applied to the wrapper layout, not to the preview.
		Helper.applyLayoutParams(StyleRetriever.retrieveStyle(id, styleClass, styles), rl, parentView);

		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		int h = ViewGroup.LayoutParams.MATCH_PARENT;

		// A percentage overrides width and height. On a 1080x1920 display, 50 gives 540x960
		// pixels.
		if (sizePercent != null) {
			Point size = new Point();
			ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay().getSize(size);
			double factor = sizePercent / 100D;

			w = (int) (size.x * factor);
			h = (int) (size.y * factor);
		} else {
			if (width != null) {
				w = GraphicsFactory.convertDipsToPixels(width);
			}
			if (height != null) {
				h = GraphicsFactory.convertDipsToPixels(height);
			}
		}

		rl.addView(cameraPreview, w, h);

		// Two strokes are layered: a grey 3 px border drawn first, then a black 2 px stroke on
		// top.
		GradientDrawable bottomBox = new GradientDrawable();
		bottomBox.setStroke(2, 0xFF000000);
		GradientDrawable border = new GradientDrawable();
		border.setStroke(3, 0xFF888888);
		LayerDrawable layer = new LayerDrawable(new Drawable[] { border, bottomBox });

		AndroidVersionHelper.setBackgroundDrawable(cameraPreview, layer);

		return rl;
	}

	@ScriptCallable
	public final void setCameraSizePercent(Integer percent) {
		this.sizePercent = percent;
	}

	@ScriptCallable
	public final void setWidth(Integer width) {
		this.width = width;
	}

	@ScriptCallable
	public final void setHeight(Integer height) {
		this.height = height;
	}

	@ScriptCallable
	public final void takePhoto(final String callbackFunctionId) {
		// Before the first render there is no preview, and the call does nothing.
		if (cameraPreview != null) {
			cameraPreview.takePhoto(new CapturePhotoCallback() {
				@Override
				public final void photoCaptured(CapturedMedia photoItem) {
					// The id names the script function that receives the captured media.
					Functions.callFunction(callbackFunctionId, photoItem);
				}

				@Override
				public final void onShutter() {
				}
			});
		}
	}
}
