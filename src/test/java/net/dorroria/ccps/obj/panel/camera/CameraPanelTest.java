package net.dorroria.ccps.obj.panel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;

import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraPanelTest.SizedSurfaceView.class, CameraPanelTest.JpegCamera.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPanelTest {

	/** The device's camera hands over a real JPEG (Robolectric's hands over no bytes). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			shutter.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/** A device surface has a size; Robolectric's fake holder reports none. */
	@Implements(SurfaceView.class)
	public static class SizedSurfaceView extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 480, 640);
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	@Test
	public void previewStartsOnTheSurfaceAndTakePhotoCallsTheFunction() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		PanelScreens.show("<Screen id=\"Cam\"><CameraPanel id=\"cam\"/></Screen>"
				+ "<Function id=\"Take\"><Script>Locator:getInstance():setManualLocation(SimpleLocation:from("
				+ "GeometryUtils:createNewPointFromDecimal(45.5, -75.6))); Display:getComponent(\"cam\"):takePhoto(\"Shot\");"
				+ "</Script></Function>"
				+ "<Function id=\"Shot\"><Arg name=\"m\"/><Script>Global:put(\"shot\", m);</Script></Function>");
		SurfaceView preview = (SurfaceView) ((Panel) Display.getComponent("cam")).getView();
		assertTrue(((View) preview).isShown());
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder); // the device's surface appears
		}
		Host.idle(300);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		Functions.callFunction("Take");
		CapturedMedia shot = null;
		for (int i = 0; i < 30 && shot == null; i++) {
			Host.idle(100);
			shot = (CapturedMedia) Global.get("shot");
		}
		assertNotNull(shot);
		assertEquals("image/jpeg", shot.getMimeType());
		assertTrue(shot.getMediaFile().length() > 0);
		float[] latLong = new float[2]; // GPS written into the file
		assertTrue(new ExifInterface(shot.getMediaFile().getAbsolutePath()).getLatLong(latLong));
		assertEquals(45.5, latLong[0], 1e-4);
		assertEquals(-75.6, latLong[1], 1e-4);
	}
}
