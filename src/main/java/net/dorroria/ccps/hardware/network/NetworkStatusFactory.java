package net.dorroria.ccps.hardware.network;

/**
 * Gives the platform's NetworkStatus; IMPL is set at start-up.
 */
public abstract class NetworkStatusFactory {

	public static NetworkStatusFactory IMPL = null;

	public static NetworkStatus getNetworkStatus() {
		return IMPL._getNetworkStatus();
	}

	protected abstract NetworkStatus _getNetworkStatus();
}
