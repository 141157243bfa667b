package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public abstract class AnimationFeature implements DisplayableFeature {

    /**
     * Measured time (in ms) that the animation started.
     */
    long startTime = -1;
    /**
     * Indicates whether there is an ongoing animation involving the current geometry.
     */
    boolean isAnimationRequired = false;

    Integer startPixelX;
    Integer startPixelY;

    Point startPoint;

    FeaturesOverlay<?> parentOverlay;

    /**
     * Two features are equal only when both ids are non-null and equal. A feature with a null id
     * is not equal even to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AnimationFeature) {
        	AnimationFeature that = (AnimationFeature) o;
            if (getId() != null && that.getId() != null) {
                return getId().equals(that.getId());
            }
        }
        return false;
    }

    /**
     * While an animation runs, the feature moves to the uncacheable pass so it is redrawn every
     * frame.
     */
    @Override
    public boolean isCacheable() {
        return !isAnimationRequired;
    }

    /**
     * Converts a time difference between the first and current frame to a pixel position.
     *
     * @param timeElapsed time since first frame of the animation (ms)
     * @param start       first position of geometry
     * @param finish      last position of geometry
     * @return position of geometry at current position of time
     */
    static int translate(long timeElapsed, int start, int finish) {
        // Returns the offset from the final position, which shrinks linearly to 0 over 1000 ms.
        // For example, start 100, finish 200 and 250 ms elapsed give delta 100 and 100 - 25 = 75,
        // so the result is -75. Past 1000 ms the sign flips, which is why callers only use it
        // within the duration.
        int delta = finish - start;
        int translate = delta - (int) (delta * (timeElapsed / 1000.0));
        return translate * -1;
    }

}
