/*
 * Contract for objects that handle a back press through one no-argument callback.
 */
package net.dorroria.ccps.util;

public interface HandlesBackPressed {
    void onBackPressed();
}
