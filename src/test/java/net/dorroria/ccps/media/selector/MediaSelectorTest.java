/*
 * Tests a photo capture session in picker mode. A script starts the session, which launches
 * MediaSelectorActivity. The test builds that activity itself, taps the only gallery thumbnail,
 * returns its result to the main activity, and checks that the script callback receives a copy of
 * the picture that has a thumbnail. The gallery is a ContentProvider registered under
 * MediaStore.AUTHORITY that serves one JPEG written with ImageIO. The main activity is paused
 * before the selector is built and resumed after it receives the result, following the lifecycle
 * around a started activity.
 */
package net.dorroria.ccps.media.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.List;

import net.dorroria.ccps.R;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class MediaSelectorTest {

	/**
	 * Static so that Gallery, which Robolectric creates, can read the path. It is set at the start
	 * of the test, before any query.
	 */
	static File picture;

	/** The device's media store: one picture, no videos. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Columns follow the caller's projection; the row's values are the path and then 7, so
			// they fill the first two projected columns in that order.
			MatrixCursor c = new MatrixCursor(projection);
			// Only image URIs get a row; any other URI, such as a video one, gets an empty cursor.
			if (uri.toString().contains("images")) {
				c.addRow(new Object[] {picture.getAbsolutePath(), 7});
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void pickerSessionReturnsTheChosenGalleryPictureAsACopy() throws Exception {
		picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "holiday.jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		SMARTProActivity main = PanelScreens.show("<Function id=\"Pick\"><Script>local s = PhotoCaptureSession:createSession();"
				+ " s:setPickerMode(true); Global:put(\"session\", s); s:startCapture(FunctionBasedCallback:createCallback(\"Picked\"));"
				+ "</Script></Function>"
				+ "<Function id=\"Picked\"><Script>Global:put(\"items\", Global:get(\"session\"):getMediaItems());</Script></Function>");
		Functions.callFunction("Pick");
		// The shadow records the started activity instead of running it, so the intent is taken
		// from it and checked to target MediaSelectorActivity.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaSelectorActivity.class.getName(), intent.getComponent().getClassName());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);

		// setup runs create, start and resume with the recorded intent, so the selector loads its
		// grid from the registered gallery.
		MediaSelectorActivity selector = Robolectric.buildActivity(MediaSelectorActivity.class, intent).setup().get();
		GridView grid = (GridView) selector.findViewById(R.id.MediaGrid);
		assertEquals(1, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		((MediaSelectorActivity.MediaAdapter.ViewHolder) cell.getTag()).imageview.performClick(); // tap the thumbnail
		// Selection completes asynchronously, so this polls up to 30 times at 100 ms until the
		// selector is finishing.
		for (int i = 0; i < 30 && !selector.isFinishing(); i++) {
			Host.idle(100);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

		// receiveResult delivers the selector's result intent to main as the answer to its
		// request; resuming and idling then let the session handle it and call "Picked".
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Host.idle(300);
		List<?> items = (List<?>) Global.get("items");
		assertEquals(1, items.size());
		File copy = ((Media) items.get(0)).getFile();
		// The returned file has a different path from the gallery picture but the same length, so
		// it is a copy.
		assertTrue(copy.exists() && !copy.equals(picture));
		assertEquals(picture.length(), copy.length());
		assertTrue(Media.getThumbnailFile(copy).exists());
	}
}
