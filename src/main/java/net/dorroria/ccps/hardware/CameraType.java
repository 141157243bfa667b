/*
 * Selects whether the camera activity records video or takes a still image.
 */
package net.dorroria.ccps.hardware;

enum CameraType {
    VIDEO, IMAGE;
}
