/*
 * Feature that draws one edit handle as a square of screen pixels centred on an EditPoint's
 * display point. Artificial handles get half the normal half-width. getTouchBounds widens that
 * square by the finger height for hit testing. clone deep-copies the point but shares the style.
 */
package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

final class EditPointFeature implements Feature {
    // Static data
    public static final int EDIT_BUFFER_PIXELS = GraphicsFactory.convertDipsToPixels(12);

    // Instance variables
    private EditPoint point;
    private Style editStyle;
    private boolean artificial;
    private int index;
    private int bufferPixels;

    /**
     * Used by clone().
     */
    private EditPointFeature() {
    }

    public EditPointFeature(EditPoint point, Style editStyle, boolean artificial, int index) {
        this.point = point;
        this.editStyle = editStyle;
        this.artificial = artificial;
        this.index = index;

        // Integer division rounds down; for example, a value of 25 gives artificial handles a
        // half-width of 12.
        bufferPixels = this.artificial ? EDIT_BUFFER_PIXELS / 2 : EDIT_BUFFER_PIXELS;
    }


    @Override
    public Style getStyle() {
        return this.editStyle;
    }

    @Override
    public Style getFallbackStyle() {
        return null;
    }

    @Override
    public BufferedGeometry getBufferedGeometry() {
        // The display point is converted to screen pixels on every call, so the handle follows the
        // current view; the square's side is twice bufferPixels.
        Point screenPoint = (Point) Converter.convert(this.point.displayPoint, SRS.SCREEN_PIXELS);
        return new BufferedGeometry(new Envelope(SRS.SCREEN_PIXELS,
                screenPoint.getX() - bufferPixels, screenPoint.getY() - bufferPixels,
                screenPoint.getX() + bufferPixels, screenPoint.getY() + bufferPixels));
    }

    public Envelope getTouchBounds() {
        // The envelope for the geometry is in screen pixels.
        Envelope env = this.getBufferedGeometry().getGeometry().getEnvelope();

        // Expand it by the finger height so that touches near the point still hit it.
        int buffer = GraphicsFactory.getFingerHeight();
        // Example: with bufferPixels 24 and a finger height of 40, each edge lies 64 pixels from
        // the point.
        env.minX -= buffer;
        env.maxX += buffer;
        env.minY -= buffer;
        env.maxY += buffer;

        return env;
    }

    public EditPoint getPoint() {
        return point;
    }

    public boolean isArtificial() {
        return artificial;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public EditPointFeature clone() {
        EditPointFeature newFeature = new EditPointFeature();
        newFeature.bufferPixels = this.bufferPixels;
        // The edit point is copied, so moving the clone's points leaves this feature's points
        // unchanged; editStyle stays shared.
        newFeature.point = this.point == null ? null : (EditPoint) this.point.clone();
        newFeature.editStyle = this.editStyle;
        newFeature.artificial = this.artificial;
        newFeature.index = this.index;
        return newFeature;
    }

}
