package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * A feature that belongs to a named feature class; tapped features are grouped by it.
 */
public interface FeatureWithClass {

    String getFeatureClass();
}
