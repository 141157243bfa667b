/*
 * Holds the single AndroidNetworkStatus, built when this class is first initialized.
 */
package net.dorroria.ccps.hardware.network;

public final class AndroidNetworkStatusSingleton {
	static AndroidNetworkStatus networkStatus = new AndroidNetworkStatus();
}
