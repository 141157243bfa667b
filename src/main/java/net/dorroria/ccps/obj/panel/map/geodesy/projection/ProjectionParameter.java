/*
 * Marker interface with no members, implemented by CommonParameters keys.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.io.Serializable;

public interface ProjectionParameter extends Serializable {
}
