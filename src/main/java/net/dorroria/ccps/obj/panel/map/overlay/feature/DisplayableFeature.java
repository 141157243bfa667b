package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * Every feature that reaches the overlay's draw loop is cast to this type. A fetched collection
 * holding any other Feature fails with a ClassCastException.
 */
public interface DisplayableFeature extends Feature {

    /**
     * Indicates whether a feature has been marked displayable. This allows features to be marked
     * but hidden so that they may be made visible at another time by turning their displayable
     * flag on.
     *
     * @return whether the geometry is intended to be displayed
     */
    boolean isDisplayable();

    /**
     * @return Textual identifier for this feature, or null.
     */
    CharSequence getTitle();

    /**
     * @return Textual description for this feature, or null.
     */
    CharSequence getDescription();

    /**
     * @return A unique id or null if one is not set.
     */
    String getId();

    /**
     * If the styling parameters for a layer change and the feature doesn't need to regenerate
     * its artwork then call this method.
     */
    void displayFeature();

    /**
     * Indicates if the feature's image can be cached. Non-cacheable features are animating and must
     * be redrawn for every frame.
     *
     * @return true if overlay image can be cached, false otherwise
     */
    boolean isCacheable();
}
