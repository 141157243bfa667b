/*
 * Runs a capture on Android by putting an AndroidCameraView, wrapped in an AndroidCameraFragment,
 * into the current layout's container. The fragment is removed again when the view reports it has
 * finished. Only non-empty results are stored and reported through captureComplete.
 */
package net.dorroria.ccps.media.v2;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.obj.layout.HasResourceId;
import net.dorroria.ccps.script.Display;

/**
 * Android implementation of the media capture session, showing the camera
 * view in a custom fragment.
 */
public final class AndroidCaptureMediaSession extends CaptureMediaSession {

	/**
	 * Assigned in _startCapture before the finished callback can run; that callback detaches this
	 * same fragment.
	 */
	AndroidCameraFragment fragment;
	
	@Override
	protected final void _startCapture() {
		AndroidCameraView camera = new AndroidCameraView(captureTypes, new AndroidCameraView.CameraViewCallback() {
			@Override
			public final void finished(List<CapturedMedia> mediaItems) {
				FragmentManager fm = ActivityRegistry.getCurrentInstance().getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.detach(fragment);
                /*
                 *  Close the old fragment
                 */
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                // commitAllowingStateLoss lets the transaction proceed even after the activity has
                // saved its state.
                ft.commitAllowingStateLoss();
                CCPSActivity.setCustomFragment(null);
                // Clears the custom fragment and re-renders the app layout so that it shows again.
                AppContext.getLayout().render();
                
				// A cancelled or empty capture closes the camera without calling captureComplete,
				// so in that case the session callback never fires.
				if ((mediaItems == null) || mediaItems.isEmpty()) {
					return;
				}
				addCapturedMedia(mediaItems);
				captureComplete();
			}
		});
		fragment = new AndroidCameraFragment(camera);
		CCPSActivity.setCustomFragment(fragment);
		Display.destroyDialogs();  // remove modal dialog so camera view is accessible
		
		FragmentManager fm = ActivityRegistry.getCurrentInstance().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		HasResourceId layout = (HasResourceId)AppContext.getLayout();
        // The fragment replaces whatever sits in the current layout's container; the cast throws
        // unless the layout implements HasResourceId.
        ft.replace(layout.getLayoutId(), fragment, "AndroidCaptureMediaSession");

        /*
         *  Open the new fragment
         */
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();
	}

}
