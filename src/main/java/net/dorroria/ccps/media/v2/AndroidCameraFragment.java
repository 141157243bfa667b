/*
 * Hosts an AndroidCameraView inside a Fragment and forwards lifecycle and back-press events to it.
 * Creating the view initializes it, destroying the view tears it down, pausing releases the active
 * camera, and back presses cancel.
 */
package net.dorroria.ccps.media.v2;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dorroria.ccps.util.HandlesBackPressed;

public final class AndroidCameraFragment extends Fragment implements HandlesBackPressed {

	private AndroidCameraView view;

	/**
	 * With this constructor the view stays null, so onCreateView returns null and every other hook
	 * does nothing.
	 */
	public AndroidCameraFragment() {
	}

	public AndroidCameraFragment(AndroidCameraView view) {
		this.view = view;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.view != null) {
			this.view.initView();
		}

		return view;
	}

	@Override
	public final void onDestroyView() {
		if (this.view != null) {
			this.view.destroyView();
		}

		super.onDestroyView();
	}

	@Override
	public final void onPause() {
		super.onPause();

		if (this.view != null) {
			this.view.destroyActiveCamera();
		}
	}

	@Override
	public final void onBackPressed() {
		if (this.view != null) {
			this.view.cancelPressed();
		}
	}
}
