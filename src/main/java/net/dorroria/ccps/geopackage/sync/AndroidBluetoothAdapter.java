/*
 * Holds a platform Bluetooth adapter under the library's BluetoothAdapter type; the field is
 * package-visible so the factory can test it for null.
 */
package net.dorroria.ccps.geopackage.sync;

public final class AndroidBluetoothAdapter implements BluetoothAdapter {
    android.bluetooth.BluetoothAdapter internalInstance;

    public AndroidBluetoothAdapter(android.bluetooth.BluetoothAdapter internalInstance) {
        this.internalInstance = internalInstance;
    }
}
