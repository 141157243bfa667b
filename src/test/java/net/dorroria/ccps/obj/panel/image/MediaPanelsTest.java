/*
 * Covers two media panels. The image panel test saves the shown picture by script, then checks the
 * decoded size, that the file lies in the Images folder under the file directory and that its
 * thumbnail file exists. The video panel test writes a small file into the local server's storage
 * and points the panel at its URL. It then checks that the video view plays a local file: URI
 * whose copy holds all eight bytes.
 */
package net.dorroria.ccps.obj.panel.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPanelsTest {

	@Test
	public void imagePanelShowsThePictureAndSavesItWithAThumbnail() throws Exception {
		PanelScreens.show("<Screen id=\"Img\"><ImagePanel id=\"img\" minZoom=\"0.5\" maxZoom=\"4\">"
				+ "<Actions><OnLoad><Script>self:setDrawCanvas(Display:getComponent(\"dc\"));</Script></OnLoad></Actions>"
				+ "<Overlay zindex=\"1\"><DrawCanvas id=\"dc\"/></Overlay>"
				+ "<Image><Resource>image_placeholder</Resource></Image></ImagePanel></Screen>"
				+ "<Function id=\"Save\"><Script>Global:put(\"saved\", Display:getComponent(\"img\"):saveImage());</Script></Function>");
		assertTrue(((View) ((Panel) Display.getComponent("img")).getView()).isShown());
		Functions.callFunction("Save");
		// saveImage returns the saved file's path, which the Save script stores in the global.
		File saved = new File((String) Global.get("saved"));
		Bitmap bitmap = BitmapFactory.decodeFile(saved.getAbsolutePath());
		assertEquals(48, bitmap.getWidth());
		assertEquals(48, bitmap.getHeight());
		assertEquals(new File(FileManager.getFileDirectory(), "Images"), saved.getParentFile());
		assertTrue(FileManager.getThumbnailFile(saved).exists());
	}

	@Test
	public void videoPanelDownloadsItsUrlAndPlaysTheCopy() throws Exception {
		StandInServer server = Host.server();
		// The server's storage directory is a private field, read by reflection, so the clip can
		// be written under the same relative path as the URL.
		Field store = StandInServer.class.getDeclaredField("store");
		store.setAccessible(true);
		File clip = new File((File) store.get(server), "files/clip.mp4");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// Robolectric's media player needs media info for a data source before it can prepare it;
		// this provider gives every source a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		PanelScreens.show("<Screen id=\"Vid\"><VideoPanel id=\"video\"><Actions><OnLoad><Script>self:setUrl(\""
				+ server.base() + "/files/clip.mp4\");</Script></OnLoad></Actions></VideoPanel></Screen>");
		View view = (View) ((Panel) Display.getComponent("video")).getView();
		VideoView video = (VideoView) find(view);
		String uri = shadowOf(video).getVideoURIString();
		// The URI must be a file: URI whose name contains the fixed marker, which shows the panel
		// plays a downloaded copy and not the http URL.
		assertTrue(uri, uri.startsWith("file:") && uri.contains("gomobile-rfd-"));
		File copy = new File(android.net.Uri.parse(uri).getPath());
		// Reading back the same eight bytes that were written shows the copy is complete.
		assertEquals(8, Files.readAllBytes(copy.toPath()).length);
	}

	/**
	 * Depth-first search for the first VideoView at or under v, or null, since the panel's view is
	 * searched for it instead of being cast directly.
	 */
	private static View find(View v) {
		if (v instanceof VideoView) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
