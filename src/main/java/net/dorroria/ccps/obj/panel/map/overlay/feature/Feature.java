package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;

/**
 * The overlay uses getFallbackStyle when getStyle returns null. The style's sub-style count
 * decides how many slices the feature is drawn in.
 */
public interface Feature {

    /**
     * The geometry attribute is unbuffered, but should come pre-generalized.
     *
     * @return A buffered geometry for the feature and its point expansion.
     */
    BufferedGeometry getBufferedGeometry();

    /**
     * @return the default worst-case style of this feature
     */
    Style getFallbackStyle();
    
    /**
     * @return the current effective style of this feature
     */
    Style getStyle();

}
