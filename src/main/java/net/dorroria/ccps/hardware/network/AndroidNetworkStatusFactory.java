package net.dorroria.ccps.hardware.network;

/**
 * Creates an instance of AndroidNetworkStatus.  This is always a singleton.
 * 
 */
public final class AndroidNetworkStatusFactory extends NetworkStatusFactory {

	/**
	 * Always returns the one instance held by AndroidNetworkStatusSingleton.
	 */
	@Override
	protected final NetworkStatus _getNetworkStatus() {
		return AndroidNetworkStatusSingleton.networkStatus;
	}

}
