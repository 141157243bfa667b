/*
 * Marker type for a platform camera view, adding nothing beyond Renderable.
 */
package net.dorroria.ccps.obj.panel.camera;

import net.dorroria.ccps.obj.Renderable;

public interface CameraView extends Renderable {

}
