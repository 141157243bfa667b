/*
 * Tracks whether the device has an active, connected network and reports changes to NetworkStatus
 * through statusChanged. The constructor reads the current state once, then registers a
 * connectivity broadcast receiver, which is unregistered and registered again as the activity
 * stops and starts. Gaining a connection is reported at once. Losing it is reported only after a
 * 30 second wait on a separate thread and a fresh check of the network.
 */
package net.dorroria.ccps.hardware.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.CCPSActivity;

/**
 * Gets the status of the network connection through the Android connection manager.
 */
public class AndroidNetworkStatus extends NetworkStatus {

	/**
	 * Built lazily by getReceiver. onStop and onStart pass the same instance to unregister and
	 * register, and onDestroy clears it so the next use builds a new receiver.
	 */
	private BroadcastReceiver networkStateReceiver;
	
	protected AndroidNetworkStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Both the offline-mode flag and the status are seeded from this one check: with no active
		// network, or one that is not connected, the instance starts in offline mode and
		// NOT_CONNECTED.
		if (activeNetwork==null || !activeNetwork.isConnected()) {
			isOfflineMode = true;
		} else {
			isOfflineMode = false;
		}
		if (isOfflineMode) {
			networkStatus = Status.NOT_CONNECTED;
		} else {
			networkStatus = Status.CONNECTED;
		}
		
		// Ties the receiver to the activity lifecycle, so it is dropped on stop and added back on
		// start.
		CCPSActivity.addActivityStateListener(new ActivityStateListener() {
			public final void onStop() {
				ActivityRegistry.getCurrentInstance().unregisterReceiver(getReceiver());
			}
			public final void onStart() {
				final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				ActivityRegistry.getCurrentInstance().registerReceiver(getReceiver(), intentFilter);
			}
			
			public final void onDestroy() {
				networkStateReceiver = null;
			}
		});

		// Starts listening for connectivity broadcasts at construction, using the same receiver
		// that the lifecycle listener later unregisters.
		final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		ActivityRegistry.getCurrentInstance().registerReceiver(getReceiver(), intentFilter);
	}
	

	private BroadcastReceiver getReceiver() {
		if (networkStateReceiver == null ) {
			networkStateReceiver = new BroadcastReceiver() {
		        public final void onReceive(final Context context, final Intent intent) {
		        	final Context fContext = context;
		        	Status newNetworkStatus;
		        	final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				    if (connectivityManager != null) {
				    	final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				    	// The status is CONNECTED only when an active network exists and is both
				    	// available and connected; a missing ConnectivityManager also yields
				    	// NOT_CONNECTED.
				    	if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
				    		newNetworkStatus = Status.CONNECTED;
				    	} else {
				    		newNetworkStatus = Status.NOT_CONNECTED;
				    	}
				    } else {
				    	newNetworkStatus = Status.NOT_CONNECTED;
			        }
				    
				    // An unchanged status is ignored, so repeated broadcasts for the same state
				    // run no actions.
				    if( newNetworkStatus != networkStatus ) {
				    	// A loss is debounced: networkStatus stays CONNECTED during the wait, so
				    	// more broadcasts may start more threads, and the check in
				    	// reportConnectionLost ensures they still produce a single report.
				    	if( networkStatus == Status.CONNECTED ) {
				    		new Thread( new Runnable() { //Execute this on a separate thread.
				    			public void run() {
				    				try {
										Thread.sleep( 30000 ); 
									} catch (InterruptedException e) {
										reportConnectionLost();
									}
				    				// After the wait, connectivity is read again; if the network
				    				// has come back, nothing is reported and the status stays
				    				// CONNECTED.
				    				final ConnectivityManager connectivityManager = (ConnectivityManager) fContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				    				if (connectivityManager != null) {
				    					final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				    					if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
				    						//Still connected...do nothing.
				    					} else {
				    						//30 seconds has elapsed since we lost connection.
				    						reportConnectionLost();
				    					}
				    				} else {
				    					//30 seconds has elapsed since we lost connection.
				    					reportConnectionLost();
				    				}
				    			}
				    		}).start();
				    	} else {
				    		// Regaining a connection is applied at once, and statusChanged runs
				    		// the online action and turns caching on.
				    		networkStatus = newNetworkStatus;
				    		statusChanged( networkStatus );
				    	}
				    }
		        }
			};
		}		
		return networkStateReceiver;
	}

	/**
	 * Moves CONNECTED to NOT_CONNECTED and reports it once; does nothing if already changed.
	 */
	private void reportConnectionLost() {
		// The check and the write share one lock, so two waiting threads cannot both report.
		// statusChanged runs outside the lock, so the scripts it starts do not hold it.
		synchronized (this) {
			if (networkStatus != Status.CONNECTED) {
				return;
			}
			networkStatus = Status.NOT_CONNECTED;
		}
		statusChanged( Status.NOT_CONNECTED );
	}
}
