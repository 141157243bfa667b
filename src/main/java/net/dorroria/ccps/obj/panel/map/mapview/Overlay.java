package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.properties.PropertyManager;

/**
 * Base for map layers. Every method has a do-nothing default, so subclasses override only what
 * they draw or handle.
 */
public abstract class Overlay {

    /**
     * Implement this method if drawing your overlay might take a long time. Draw your overlay onto the given parameter
     * canvas and return the resulting [RenderStatus]. The default draws nothing and returns [RenderStatus].NOT_DRAWN.
     */
    public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapView, long when, DeferredFeatureResponse deferredResponse, boolean synchronous) {
        return RenderStatus.NOT_DRAWN;
    }

    /**
     * Implement this method if drawing your overlay will take a short time. Draw your overlay onto the given parameter
     * canvas. The default draws nothing and returns null.
     */
    public RenderStatus drawUncacheable(MapViewCanvas canvas, MapViewInvalidator mapView, long when, DeferredFeatureResponse deferredResponse) {
        return null;
    }

    /**
     * Indicates whether or not this overlay has labels that can not be drawn synchronously via
     * drawCacheable()/drawUncacheable().
     */
    public boolean hasDeferredLabels() {
        return false;
    }

    /**
     * Lets the Overlay handle a touch event. The default ignores the event and returns false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * The default null means the overlay offers no center point.
     */
    public PointD getCenterPoint(MapView mapView) {
        return null;
    }

    @ScriptCallable
    public Envelope getBounds() {
        return null;
    }

    @ScriptCallable
    public Image getIcon() {
        return null;
    }

    @ScriptCallable
    public boolean supportsCollisionDetection() {
        // Unless overridden, this follows the global EnableIconDeconfliction property, read on
        // every call.
        return PropertyManager.booleanValueForKey("EnableIconDeconfliction");
    }
}
