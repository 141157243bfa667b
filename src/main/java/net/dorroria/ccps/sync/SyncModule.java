/*
 * Marker type for the objects that SyncFactory implementations create; it declares no methods.
 */
package net.dorroria.ccps.sync;

public interface SyncModule {

}
