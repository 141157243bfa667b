package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.graphics.RectF;

/**
 * A point marker, drawn either from the style's image or, without one,
 * as a cross made of two lines.
 */
public final class SimpleDeferredPoint implements DeferredFeature {

    private String id;
    private Style style;
    private Bitmap image;
    private Feature feature;
    private final Paint paint;
    private float hotspotX;
    private float hotspotY;
    private final float xTranslate;
    private final float yTranslate;
    private int width;
    private int height;
    private RectF boundingRect;

    /**
     * This margin, in pixels, is trimmed from the bounding rect, half of it from each side.
     */
    private Integer overlapSize = GraphicsFactory.convertDipsToPixels(30);

    public SimpleDeferredPoint(String id, Style style, Bitmap image, Feature feature, Paint paint, Point point, Point hotspot) {
        this.id = id;
        this.style = style;
        this.image = image;
        this.feature = feature;
        this.paint = paint;
        // With an image, the size and hotspot are scaled by display density, and the hotspot is
        // subtracted so that it lands on the point. For example, with density 2, hotspot (8,16)
        // and point (100,100), the translate is (84,68), and a 16x32 image becomes 32x64. image
        // must be non-null here.
        if (style.getImage() != null) {
            // referenced image will be used
            float scaleDensity = GraphicsFactory.getDisplayMetrics().density;
            hotspotX = hotspot.getX()*scaleDensity;
            hotspotY = hotspot.getY()*scaleDensity;
            this.xTranslate = point.getX()-hotspotX;
            this.yTranslate = point.getY()-hotspotY;
            this.width = (int)(image.getWidth()*scaleDensity);
            this.height = (int)(image.getHeight()*scaleDensity);
        } else {
            // no image: the point itself is the hotspot
            this.xTranslate = point.getX();
            this.yTranslate = point.getY();
            hotspotX = xTranslate;
            hotspotY = yTranslate;
            // default point size
            this.width = FeatureRenderer.POINT_BUFFER_PIXELS;
            this.height = FeatureRenderer.POINT_BUFFER_PIXELS;
        }
    }

    /**
     * Get the Paint object required to draw this item
     *
     * @return the Paint object
     */
    @Override
    public final Paint getPaint() {
        return paint;
    }

    /**
     * Get the bounding rectangle where this item will be drawn.
     * <p/>
     * Required for collision detection only.
     *
     * @return the bounding rectangle
     */
    @Override
    public final RectF getBoundingRect() {
        // overlapSize/2 uses integer division. With an overlapSize of 30 and a width of 64, the
        // rect spans xTranslate+15 to xTranslate+49, so markers can overlap by up to 15 px per
        // side before they collide.
        if (boundingRect == null) {
            // create bounding rect a bit soft (smaller than displayed marker)
            boundingRect = GraphicsFactory.createRectF(xTranslate+overlapSize/2, yTranslate+overlapSize/2, xTranslate + width - overlapSize/2, yTranslate + height - overlapSize/2);
        }
        return boundingRect;
    }

    /**
     * Called to test whether overlapping shapes should be drawn.
     *
     * @return true if this item overlaps any previously drawn rectangle
     */
    @Override
    public final boolean intersectsAnyOf(List<RectF> previouslyDrawn, Canvas canvas) {
        final RectF me = getBoundingRect();
        for (final RectF them : previouslyDrawn) {
            if (me.intersect(them)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called to render the contents of this deferred feature after the collision
     * detection logic has determined that it may be drawn.
     *
     * @param canvas the canvas to render on to
     */
    @Override
    public final void render(Canvas canvas) {
        canvas.save();
        // Rotation applies only when the style has a non-empty rotation. Otherwise the image is
        // stretched into the width by height rect at the translate.
        if (style.getImage() != null) {
            // referenced image will be used
            if (style != null && style.rotation != null && !style.rotation.equals("")) {
                String rotationString = style.getRotation(feature);
                
                float rotationDegrees = 0;
                
                try {
                	// A rotation that fails to parse as a float, including a null string, falls
                	// back to 0 degrees.
                	rotationDegrees = Float.parseFloat(rotationString);
                	
                } catch (Throwable t) {	
                }
                
                Matrix m = GraphicsFactory.createMatrix();
                // we really want the specific screen density we're targeting here
                float scaleDensity = GraphicsFactory.getDisplayMetrics().density;
                
                // Order matters here: scale first, then rotate about the hotspot, which is already
                // in scaled pixels, then translate. This way the image turns around its hotspot
                // before it is placed.
                m.postScale(scaleDensity, scaleDensity);
                m.postRotate(rotationDegrees, hotspotX, hotspotY);
                m.postTranslate(xTranslate, yTranslate);

                canvas.drawBitmap(image, m, paint);
            } else {
                final Rect srcRect = GraphicsFactory.createRect(0, 0, image.getWidth(), image.getHeight());
                final RectF dstRect = GraphicsFactory.createRectF(xTranslate, yTranslate, xTranslate + width, yTranslate + height);
                canvas.drawBitmap(image, srcRect, dstRect, paint);
            }
        } else {
            // no image: draw a cross at the point
            Point center = GraphicsFactory.createPoint(Float.valueOf(xTranslate).intValue(), Float.valueOf(yTranslate).intValue());
            // Each arm of the cross reaches POINT_BUFFER_PIXELS in every direction from the point,
            // which is truncated to whole pixels by intValue.
            canvas.drawLine(center.getX() - FeatureRenderer.POINT_BUFFER_PIXELS, center.getY() - FeatureRenderer.POINT_BUFFER_PIXELS, center.getX() + FeatureRenderer.POINT_BUFFER_PIXELS, center.getY() + FeatureRenderer.POINT_BUFFER_PIXELS, paint);
            canvas.drawLine(center.getX() - FeatureRenderer.POINT_BUFFER_PIXELS, center.getY() + FeatureRenderer.POINT_BUFFER_PIXELS, center.getX() + FeatureRenderer.POINT_BUFFER_PIXELS, center.getY() - FeatureRenderer.POINT_BUFFER_PIXELS, paint);
        }
        canvas.restore();
    }

    @Override
    public final String getId() {
        // The wrapped feature's id is used when it is a DisplayableFeature; otherwise the id given
        // to the constructor is used.
        return feature instanceof DisplayableFeature ? ((DisplayableFeature) feature).getId() : id;
    }

    @Override
    public final Integer getPriority() {
        // The priority is null when there is no style.
        return style == null ? null : style.priority;
    }
}
