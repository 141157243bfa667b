package net.dorroria.ccps.hardware.bluetooth;

/**
 * Thread serving one connected Bluetooth device, as kept by Bluetooth per device address.
 */
final class ConnectedThread extends Thread {
}
