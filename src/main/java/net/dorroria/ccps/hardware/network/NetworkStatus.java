package net.dorroria.ccps.hardware.network;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.CacheManager;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.script.ScriptRunner;

/**
 * Provides network connection status.
 */
public abstract class NetworkStatus {
	public enum Status { CONNECTED, NOT_CONNECTED };
	
	/**
	 * The current network status.  Will be set in the subclass.
	 */
	protected Status          networkStatus;
	
	/**
	 * True if the client has set the application in offline mode, regardless of available network connection.
	 */
	protected Boolean isOfflineMode;

	/**
	 * Action to perform when an internet connection becomes available.
	 */
	protected OnOnline onlineAction = null;

	/**
	 * Action to perform when an internet connection is disabled or lost.
	 */
	protected OnOffline offlineAction = null;

	
	/**
	 * Returns the network status instance.
	 */
	@ScriptCallable
	public static NetworkStatus getInstance() {
		return NetworkStatusFactory.getNetworkStatus();
	}
	
	/**
	 * Returns the whether or not the application is online;
	 * that is, whether or not the network is available and the application is configured to communicate with the server.
	 * @return
	 */
	@ScriptCallable
	public boolean isOnline() {
		// Online means both network CONNECTED and offline mode off. isOfflineMode is a Boolean, so
		// it must be set before this runs.
		return ((networkStatus == Status.CONNECTED) && !isOfflineMode);
	}
	
	/**
	 * Returns true if the network is available.
	 * Does not take into account the application's offline/online setting.
	 * 
	 * @return
	 */
	@ScriptCallable
	public boolean isNetworkAvailable() {
		return (networkStatus == Status.CONNECTED);
	}
	
	/**
	 * Returns true if the application is in offline mode, regardless of network availability.
	 * 
	 * @return
	 */
	@ScriptCallable
	public boolean isOfflineMode() {
		// Unboxes the Boolean, so this needs isOfflineMode to be non-null.
		return isOfflineMode;
	}
	
	/**
	 * Set the application offline mode setting.
	 * 
	 * @param isOfflineMode
	 */
	@ScriptCallable
	public void setIsOfflineMode(Boolean isOfflineMode) {
		// Caching follows isOnline(), so toggling offline mode switches the cache on or off at
		// once.
		this.isOfflineMode = isOfflineMode;
		updateCache();
	}
	
	private void updateCache() {
		if (isOnline()) {
			CacheManager.getInstance().enableCaching();
		} else {
			CacheManager.getInstance().disableCaching();
		}
	}
	
	/**
	 * Sets the action to perform when the application comes online.
	 * 
	 * @param onlineAction
	 */
	public final void setOnlineAction(OnOnline onlineAction) {
		// If the network is already CONNECTED, the new action runs immediately, so registering
		// late still fires it once.
		this.onlineAction = onlineAction;
		if (networkStatus != null && networkStatus == Status.CONNECTED) {
			online();
		}
	}
	
	/**
	 * Sets the action to perform when the application goes offline.
	 * 
	 * @param offlineAction
	 */
	public final void setOfflineAction(OnOffline offlineAction) {
		// If the network is already NOT_CONNECTED, the new action runs immediately.
		this.offlineAction = offlineAction;
		if (networkStatus != null && networkStatus == Status.NOT_CONNECTED) {
			offline();
		}
	}
	
	/**
	 * Runs the matching action first, then updates the cache. Any status other than CONNECTED is
	 * treated as offline.
	 */
	protected final void statusChanged(final Status status) {
		if (status == Status.CONNECTED) {
			online();
		} else {
			offline();
		}
		updateCache();
	}
	
	/**
	 * With no action set, nothing runs. The action decides whether its script runs asynchronously.
	 */
	private void online() {
		if (onlineAction != null) {
			ScriptRunner.runScript( onlineAction.getScript(), null, onlineAction.isAsynchronous() );
		}
	}

	private void offline() {
		if (offlineAction != null) {
			ScriptRunner.runScript( offlineAction.getScript(), null, offlineAction.isAsynchronous() );
		}
	}
}
