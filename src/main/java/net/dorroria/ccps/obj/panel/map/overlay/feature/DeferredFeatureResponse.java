/*
 * Carries the labels and points whose drawing a feature render postponed, so they can be drawn
 * later in one batch.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

public final class DeferredFeatureResponse {
    public List<DeferredFeature> labels;
    public List<DeferredFeature> points;

    public DeferredFeatureResponse(List<DeferredFeature> labels, List<DeferredFeature> points) {
        this.labels = labels;
        this.points = points;
    }
}
