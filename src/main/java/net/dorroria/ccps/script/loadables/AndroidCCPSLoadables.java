/*
 * Registers the Android-side classes that scripts can load, recording each class's simple name
 * against its package in the map that CCPSLoadableFinder reads. It takes effect when passed to
 * CCPSLoadableFinder.registerCCPSLoadables. That call runs after the finder's static initializer
 * has loaded the defaults, so any default with the same simple name is replaced by the class
 * listed here.
 */
package net.dorroria.ccps.script.loadables;

import net.dorroria.ccps.ConcurrentJobManager;
import net.dorroria.ccps.hardware.Light;
import net.dorroria.ccps.hardware.SoundManager;
import net.dorroria.ccps.hardware.bluetooth.Bluetooth;
import net.dorroria.ccps.hardware.network.AndroidNetworkStatus;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.v2.CustomMediaStore;
import net.dorroria.ccps.obj.panel.image.AndroidImagePanel;
import net.dorroria.ccps.obj.panel.video.AndroidVideoPanel;
import net.dorroria.ccps.script.AudioCaptureSession;
import net.dorroria.ccps.script.FileSelectSession;
import net.dorroria.ccps.script.FolderSelectSession;
import net.dorroria.ccps.script.LocalFileDisplay;
import net.dorroria.ccps.script.MediaCaptureSession;
import net.dorroria.ccps.script.PhotoCaptureSession;
import net.dorroria.ccps.script.RemoteFileDisplay;
import net.dorroria.ccps.script.ScriptFile;
import net.dorroria.ccps.script.Twitter;
import net.dorroria.ccps.script.VibrationController;
import net.dorroria.ccps.script.VideoCaptureSession;
import net.dorroria.ccps.search.ReverseGeocoder;
import net.dorroria.ccps.tasks.BackgroundServiceManager;
import net.dorroria.ccps.util.AndroidEnvironmentFactory;
import net.dorroria.ccps.util.ErrorLogger;

public final class AndroidCCPSLoadables extends CCPSLoadables {

	@Override
	protected final void initLoadables() {
		// Keys are simple names, so lookups ignore packages: CustomMediaStore resolves to
		// net.dorroria.ccps.media.v2 and AndroidImagePanel to net.dorroria.ccps.obj.panel.image.
		// The simple names in this list are all distinct, so their order does not change the
		// result; only a clash with an entry registered earlier or later would.
		addLoadable(AndroidEnvironmentFactory.class);
		addLoadable(AudioCaptureSession.class);
		addLoadable(BackgroundServiceManager.class);
		addLoadable(Bluetooth.class);
		addLoadable(ConcurrentJobManager.class);
		addLoadable(CustomMediaStore.class);
		addLoadable(ErrorLogger.class);
		addLoadable(FileSelectSession.class);
		addLoadable(FolderSelectSession.class);
		addLoadable(AndroidImagePanel.class);
		addLoadable(AndroidVideoPanel.class);
		addLoadable(Light.class);
		addLoadable(LocalFileDisplay.class);
		addLoadable(Media.class);
		addLoadable(MediaCaptureSession.class);
		addLoadable(AndroidNetworkStatus.class);
		addLoadable(PhotoCaptureSession.class);
		addLoadable(RemoteFileDisplay.class);
		addLoadable(ReverseGeocoder.class);
		addLoadable(ScriptFile.class);
		addLoadable(Twitter.class);
		addLoadable(VibrationController.class);
		addLoadable(VideoCaptureSession.class);	
		addLoadable(SoundManager.class);			
	}
}
