/*
 * Declares an interface with no members, so implementing classes need no methods.
 */
package net.dorroria.ccps.geopackage.sync;

public interface BluetoothAdapter {
}
