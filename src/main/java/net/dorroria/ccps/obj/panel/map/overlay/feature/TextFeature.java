package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * A feature drawn as text.
 */
public interface TextFeature {

    String getText();
}
