/*
 * Runs Lua through Host.run, which returns the script's result, so Lua tables come back as Object
 * arrays. FileManager copy, read, list, delete and exists calls come first. Then file and folder
 * select sessions go through FileSelectorActivity by hand: the launched intent is captured, the
 * selector is built from a copy of it, a row is picked, and the result is passed back to the
 * paused app activity, whose callback stores the pick. Local and remote files open through a
 * chooser, and a failed download must leave no mask showing. Next, a PKCS12 keystore made with the
 * JDK's keytool opens only with its password. Last, FileRenamer's numbering is checked against
 * stub counters that stand for the existing files.
 */
package net.dorroria.ccps.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.StringReader;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;

import net.dorroria.ccps.R;
import net.dorroria.ccps.fileselector.FileSelectorActivity;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.parser.FunctionParser;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J10: files from scripts, the file select session through FileSelectorActivity, file display, PKCS12. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Test
	public void filesSelectionDisplayAndCertificates() throws Exception {
		SMARTProActivity activity = Host.start(null);
		// The returned path is absolute; the copies folder is made next to the file.
		String path = (String) Host.run("return FileManager:writeTextFile(\"notes.txt\", \"hi\");");
		String copyDir = new File(new File(path).getParentFile(), "copies").getPath();
		// The read text comes back with a trailing newline. The listing holds only the copy, the
		// delete returns true, and afterwards the original no longer exists.
		assertArrayEquals(new Object[] {"hi\n", Collections.singletonList(copyDir + "/notes.txt"), true, false}, (Object[]) Host.run(
				"local p = \"" + path + "\"; FileManager:copyFileToDirectory(p, \"" + copyDir + "\"); "
				+ "return {FileManager:readTextFile(p), FileManager:listFiles(\"" + copyDir + "\"), FileManager:deleteFile(\"notes.txt\"), FileManager:fileExists(p)};"));

		// a file select session: FileSelectorActivity lists folders and the filtered files, the pick comes back to the function
		File dir = new File(copyDir);
		new File(dir, "sub").mkdir();
		new File(dir, "area.gpkg").createNewFile();
		// The callback function is parsed from inline XML. nextTag moves the parser onto the
		// Function start tag, which handleFunctionElement reads from.
		XmlPullParser xml = XmlPullParserFactory.getXmlPullParser(new StringReader("<Function id=\"Picked\"><Script>"
				+ "Global:put(\"picked\", Global:get(\"session\"):getFilePath());</Script></Function>"));
		xml.nextTag();
		Function picked = FunctionParser.handleFunctionElement(xml);
		Functions.functionMap.put(picked.id, picked);
		Host.run("local s = FileSelectSession:createSession(); Global:put(\"session\", s); "
				+ "s:addFileFilterExtension(\"GeoPackage\", StringUtils:splitAsResizableList(\"gpkg\", \",\")); "
				+ "s:setLastOpenedDirectory(\"" + copyDir + "\"); s:startCapture(FunctionBasedCallback:createCallback(\"Picked\"));");
		// The app activity is paused as if the selector covered it, and is resumed only after the
		// result has been delivered.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		ActivityController<FileSelectorActivity> selector = Robolectric.buildActivity(FileSelectorActivity.class, new Intent(request)).setup();
		ListView list = selector.get().getListView();
		assertEquals(3, list.getAdapter().getCount()); // .., sub, area.gpkg (notes.txt filtered out)
		// Row 2 is area.gpkg, after ".." and "sub".
		shadowOf(list).performItemClick(2);
		assertEquals(Activity.RESULT_OK, shadowOf(selector.get()).getResultCode());
		// Passing the selector's result intent back to the app activity runs the "Picked"
		// callback, which stores the path.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(selector.get()).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		assertEquals(copyDir + "/area.gpkg", Host.run("return Global:get(\"picked\");"));
		// a folder session: only a folder holding nothing but matching files has a select icon
		new File(dir, "sub/one.gpkg").createNewFile();
		Host.run("local s = FolderSelectSession:createSession(); Global:put(\"session\", s); s:setFolderFilterAcceptRegex(\".*gpkg\"); "
				+ "s:setLastOpenedDirectory(\"" + copyDir + "\"); s:startCapture(FunctionBasedCallback:createCallback(\"Picked\"));");
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		selector = Robolectric.buildActivity(FileSelectorActivity.class, new Intent(request)).setup();
		list = selector.get().getListView();
		// Row 0 is "..", which gets no select icon.
		assertEquals(null, list.getAdapter().getView(0, null, list).<ImageView>findViewById(R.id.select_icon).getDrawable());
		// A touch-down on row 1's select icon is enough to choose "sub" and set the selector's
		// result.
		list.getAdapter().getView(1, null, list).findViewById(R.id.select_icon)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(selector.get()).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		assertEquals(copyDir + "/sub", Host.run("return Global:get(\"picked\");"));

		// local and remote files open through a chooser
		Host.run("LocalFileDisplay:displayLocalFile(\"" + copyDir + "/notes.txt\", \"image/png\");");
		Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + copyDir + "/notes.txt image/*", view.getData() + " " + view.getType());
		Host.run("RemoteFileDisplay:displayFileAtUrl(\"" + Host.server().base() + "/files/icons/pin.png\", \"image/png\");");
		// The remote file is first downloaded to a local file, and that file must not be empty.
		view = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(true, new File(view.getData().getPath()).length() > 0);
		// a failed download takes its mask down
		Host.run("RemoteFileDisplay:displayFileAtUrl(\"" + Host.server().base() + "/files/absent.pdf\", \"application/pdf\");");
		Host.idle(300);
		// No shown dialog may still be showing the "Downloading File" mask after the 404-style
		// failure.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && Host.dump(d.getWindow().getDecorView()).contains("Downloading File")));

		// a PKCS12 client certificate in the certificate folder opens with its password only
		File p12 = new File(FileManager.getDirectory(PKCS12.getCertificateDirectory()), "me.p12");
		// keytool from the running JDK writes an RSA key with alias and CN "me", protected by
		// "secret", into the certificate folder. Exit code 0 means the keystore exists.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "me",
				"-dname", "CN=me", "-keyalg", "RSA", "-keysize", "1024", "-storetype", "PKCS12", "-keystore", p12.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The CN read back is "me". A wrong password gives nil, so isNull returns true.
		assertArrayEquals(new Object[] {"me", true}, (Object[]) Host.run("return {PKCS12:createNewPKCS12(\"me.p12\", \"secret\"):getCN(), "
				+ "Functions:isNull(PKCS12:createNewPKCS12(\"me.p12\", \"wrong\"))};"));

		// the renamer numbers a name after the files that match it
		Set<FileRenamer.RenameParameter> params = FileRenamer.getParameters("photo_{n}.jpg");
		// The one parameter parsed from "{n}" gets the value 7.
		params.iterator().next().value = "7";
		// The counter is given the pattern for the filled name and reports 2 because
		// "photo_7_2.jpg" matches. The next free number is 3, which gives "photo_7_3.jpg".
		assertEquals("photo_7_3.jpg", FileRenamer.getName("photo_{n}.jpg", params, pattern -> pattern.matcher("photo_7_2.jpg").matches() ? 2 : 0));
		// an implicit slot with nothing matching leaves the name as it is
		assertEquals("report.pdf", FileRenamer.getName("report.pdf", Collections.emptySet(), pattern -> 0));
		// an implicit slot counts the plain name as 1 and reads only the digits, as the related data namer does
		for (String[] titles : new String[][] {{"report.pdf", "report_2.pdf"}, {"report.pdf", "report_3.pdf", "report_4.pdf"}}) {
			// The stub counts a match with no captured digits as 1 and otherwise parses group 1.
			// For {report.pdf} the highest is 1, giving report_2.pdf; for {report.pdf,
			// report_3.pdf} it is 3, giving report_4.pdf.
			assertEquals(titles[titles.length - 1], FileRenamer.getName("report.pdf", Collections.emptySet(), pattern -> {
				long max = 0;
				for (int i = 0; i < titles.length - 1; i++) {
					Matcher m = pattern.matcher(titles[i]);
					max = m.matches() ? Math.max(max, m.group(1) == null ? 1 : Long.parseLong(m.group(1))) : max;
				}
				return max;
			}));
		}
		// a captured or picked file whose name has no extension still gets a new name
		assertEquals(36, FileManager.generateNewFileName("README").length());
	}
}
