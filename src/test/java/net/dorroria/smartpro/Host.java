package net.dorroria.smartpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.function.Predicate;

import java.io.StringReader;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.media.v2.AndroidCameraPreview;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.parser.FunctionParser;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of starting the program under Robolectric, as Android's installer and runtime would do it:
 * SpatiaLite placed in the app's native library folder, Android's crypto provider, the launcher intent.
 */
public final class Host {

	private static StandInServer server;

	private Host() {
	}

	/**
	 * The stand-in server (stubs/server) on a free local port, started once; the settings for the code's fixed hosts
	 * point at it.
	 */
	public static synchronized StandInServer server() throws IOException {
		if (server == null) {
			server = StandInServer.start(0, Files.createTempDirectory("standin").toFile());
			for (String key : new String[] {"GEOCODER_HOST", "PLACES_HOST", "BASEMAP_HOST"}) {
				PropertyManager.setValue(key, server.base());
			}
			PropertyManager.setValue("ROUTING_WPS_URL", server.base() + "/MapLinkOGCServices/GPKG?service=WPS&request=Execute");
			// twitter4j's own settings for its OAuth endpoints
			System.setProperty("twitter4j.oauth.requestTokenURL", server.base() + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authenticationURL", server.base() + "/oauth/authenticate");
			System.setProperty("twitter4j.oauth.accessTokenURL", server.base() + "/oauth/access_token");
		}
		return server;
	}

	/**
	 * Places Debian's mod_spatialite in nativeLibraryDir, registers the crypto provider Android has and gives the device
	 * what a phone has: a back camera, a microphone and GPS, each declared as a feature.
	 */
	public static void install() throws IOException {
		for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_MICROPHONE,
				PackageManager.FEATURE_LOCATION_GPS}) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
		}
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		File libDir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "lib");
		libDir.mkdirs();
		File link = new File(libDir, "libmodspatialite.so");
		if (!link.exists()) {
			for (String arch : new String[] {"x86_64-linux-gnu", "aarch64-linux-gnu"}) {
				File so = new File("/usr/lib/" + arch + "/mod_spatialite.so");
				if (so.exists()) {
					Files.createSymbolicLink(link.toPath(), so.toPath());
					break;
				}
			}
		}
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		}
	}

	/** The device's camera hands over a real JPEG (Robolectric's hands over no bytes). */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			shutter.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/**
	 * A camera preview's surface on the device has a size, and appears once its view is in the window (Robolectric's
	 * does neither).
	 */
	@Implements(AndroidCameraPreview.class)
	public static class DeviceSurface extends ShadowSurfaceView {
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

		@Implementation
		@Override
		protected void onAttachedToWindow() {
			new Handler(Looper.getMainLooper()).post(() -> {
				for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 480, 640);
				}
			});
		}
	}

	/** The photo activity's camera preview. */
	@Implements(className = "net.dorroria.ccps.hardware.Preview")
	public static class DevicePhotoSurface extends DeviceSurface {
	}

	/** Starts the launcher activity (with the given intent data, or none) and waits for the first screen. */
	public static SMARTProActivity start(String data) throws Exception {
		install();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SMARTProActivity.class.getName());
		if (data != null) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
		}
		ActivityController<SMARTProActivity> controller = Robolectric.buildActivity(SMARTProActivity.class, intent);
		controller.setup();
		SMARTProActivity activity = controller.get();
		// The splash stays at least 3 s; the first screen is rendered once the parser thread is done.
		long end = System.currentTimeMillis() + 60000;
		idle(3500);
		while (System.currentTimeMillis() < end && (AppContext.getLayout() == null
				|| AppContext.getLayout().getLastRenderedScreenId() == null
				|| (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()))) {
			idle(200);
		}
		return activity;
	}

	/** Runs a script line through the program's script engine. */
	public static Object run(String script) {
		return ScriptRunner.runScript(new CacheableScript(script), null, false);
	}

	/** Parses a Function element through the program's parser and adds it to the app's functions. */
	public static void define(String xml) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.getXmlPullParser(new StringReader(xml));
		parser.nextTag();
		Function function = FunctionParser.handleFunctionElement(parser);
		Functions.functionMap.put(function.id, function);
	}

	/** Runs the main looper for about the given real time, so that background threads can post to it. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The window's view tree as text, one view a line. */
	public static String dump(View view) {
		StringBuilder sb = new StringBuilder();
		dump(view, 0, sb);
		return sb.toString();
	}

	private static void dump(View view, int depth, StringBuilder sb) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(view.getClass().getName());
		if (view.getId() > 0) {
			try {
				sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				sb.append(" #").append(Integer.toHexString(view.getId()));
			}
		}
		if (view instanceof TextView) {
			sb.append(" \"").append(((TextView) view).getText()).append('"');
		} else if (view instanceof WebView) {
			sb.append(" ").append(((WebView) view).getUrl());
		}
		sb.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
				.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
				.append(view.getWidth()).append('x').append(view.getHeight()).append("]\n");
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), depth + 1, sb);
			}
		}
	}

	/** The first view in the tree showing the text. */
	public static View find(View view, String text) {
		return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The first view in the tree that matches. */
	public static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws frames as the window would (Robolectric draws none on its own), idling between them; the last frame. */
	public static Bitmap frames(View view, int frames, long idleMillis) throws InterruptedException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		for (int i = 0; i < frames; i++) {
			view.draw(new Canvas(bitmap));
			idle(idleMillis);
		}
		return bitmap;
	}

	/** Draws frames of the view (a map fetches its tiles when drawn and shows them later) into a PNG file. */
	public static void png(View view, int frames, File file) throws IOException, InterruptedException {
		try (OutputStream out = new FileOutputStream(file)) {
			frames(view, frames, 1500).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The views shown now: the activity's window, or the topmost dialog's when one is showing. */
	public static View shown(SMARTProActivity activity) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return activity.getWindow().getDecorView();
	}
}
