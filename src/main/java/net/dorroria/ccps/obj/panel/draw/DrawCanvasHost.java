/*
 * Declares what a draw canvas needs from whatever stores its features. It hands over finished,
 * edited or cancelled features, removes or clears them, and finds the features at a screen
 * position. It can also ask whether drawing in a given mode is permitted.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;

public interface DrawCanvasHost {

    void addDrawCanvasFeature(DrawCanvasFeature feature);

    void editDrawCanvasFeature(DrawCanvasFeature activeFeature);

    void cancelEditDrawCanvasFeature(DrawCanvasFeature activeFeature);

    DrawCanvasFeature removeDrawCanvasFeature(DisplayableFeature currentlySelectedFeature);

    List<DisplayableFeature> getDrawCanvasFeatureAt(float x, float y);

    void clearAllDrawCanvasFeatures();

    final class PermittedToDrawResponse {
        /**
         * Starts false; the constructor sets only the reason.
         */
        boolean isPermittedToDraw = false;
        String reason;

        public PermittedToDrawResponse(String reason) {
            this.reason = reason;
        }
    }

    PermittedToDrawResponse isPermittedToDraw(DrawCanvasPanel.DrawMode drawMode);
}
