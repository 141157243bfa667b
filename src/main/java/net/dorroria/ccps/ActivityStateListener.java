package net.dorroria.ccps;

/**
 * Used to handle activity life cycle events.
 * 
 *
 */
public interface ActivityStateListener {
	void onStart();
	void onStop();
	void onDestroy();
}
