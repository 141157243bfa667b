/*
 * Draws an HSV color picker as an Android view: a preview bar across the top, a square
 * saturation/value palette below it on the left, and a vertical hue strip on the right. The
 * current color lives in the hue, sat and val fields, which setColor, touch handling and drawing
 * all share. onSizeChanged computes the three panel rectangles and must run before onDraw or any
 * touch event, because both read them. A touch that starts inside the hue strip or the palette
 * rewrites the HSV fields from the pointer position, reports the opaque ARGB color to the listener
 * and triggers a redraw.
 */
package net.dorroria.ccps.obj.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * ColorPicker
 * <p/>
 * Interface to select a color on HSV palette. It includes a rectangle where the
 * Saturation and value components are displayed in x and y axis respectively,
 * and a vertical slider to choose the Hue component. Additionally it shows a
 * preview of the color resultant from these selection.
 */
public final class ColorPicker extends View {

    /**
     * Static, so every instance shares it and each constructor overwrites it with the latest
     * display density.
     */
    private static float density = 1.0F;

    /**
     * Drawing constants
     */
    private float HUE_PANEL_WIDTH = 40F;
    /**
     * These sizes start in density-independent units and are scaled to pixels once in the
     * constructor; the preview sizes are recomputed again in onSizeChanged.
     */
    private float PANEL_SPACING = 15f;
    private float PALETTE_CIRCLE_TRACKER_RADIUS = 6f;
    private float RECTANGLE_TRACKER_OFFSET = 3f;
    private float COLOR_PREVIEW_WIDTH = 175f;
    private float COLOR_PREVIEW_HEIGHT = 50f;

    /**
     * Margin kept around the panels so that trackers drawn beyond a panel's edge are not clipped
     * by the view bounds; computed once in the constructor.
     */
    private float drawingOffset;

    private RectF drawingRect;

    private Paint satValPaint;
    private Paint satValTrackerPaint;

    private Paint huePaint;
    private Paint hueTrackerPaint;

    private Paint borderPaint;

    private Paint previewPaint;

    private OnColorChangedListener listener;

    /**
     * Position where the current gesture began; it decides which panel the gesture controls, and
     * null means no gesture is active.
     */
    private Point startTouchPoint;

    /**
     * Hue is in degrees from 0 to 360, while saturation and value run from 0 to 1.
     */
    private float hue = 360f;
    private float sat = 0f;
    private float val = 0f;

    /**
     * The value and hue gradients are cached until the size changes; the saturation gradient is
     * rebuilt on every palette draw because it depends on the hue.
     */
    private Shader satShader;
    private Shader valShader;
    private Shader hueShader;

    private RectF hueRect;
    private RectF satValRect;
    private RectF previewRect;
    /**
     * The constants must be scaled by density before drawingOffset is derived from them, so the
     * order of these steps matters.
     */
    private ColorPicker(Context context, @SuppressWarnings({"UnusedDeclaration"}) byte dummy) {
        super(context);
        startTouchPoint = null;

        final Resources resources = getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;

        PALETTE_CIRCLE_TRACKER_RADIUS *= density;
        RECTANGLE_TRACKER_OFFSET *= density;
        HUE_PANEL_WIDTH *= density;
        PANEL_SPACING *= density;
        COLOR_PREVIEW_WIDTH *= density;
        COLOR_PREVIEW_HEIGHT *= density;

        // Example at density 2: radius 12, tracker offset 6, one dp 2; the largest is 12, giving
        // an offset of 18 pixels.
        drawingOffset = Math.max(Math.max(PALETTE_CIRCLE_TRACKER_RADIUS, RECTANGLE_TRACKER_OFFSET), 1 * density) * 1.5F;

        satValPaint = new Paint();
        satValTrackerPaint = new Paint();
        huePaint = new Paint();
        hueTrackerPaint = new Paint();
        borderPaint = new Paint();
        previewPaint = new Paint();

        satValTrackerPaint.setStyle(Paint.Style.STROKE);
        satValTrackerPaint.setStrokeWidth(2F * density);
        satValTrackerPaint.setAntiAlias(true);

        hueTrackerPaint.setColor(0xFF1C1C1C);
        hueTrackerPaint.setStyle(Paint.Style.STROKE);
        hueTrackerPaint.setStrokeWidth(2F * density);
        hueTrackerPaint.setAntiAlias(true);

        borderPaint.setColor(0xFF6E6E6E);

        // The software layer applies to this view only; the composed gradient in drawPalette is
        // then drawn through the software pipeline.
        try {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodError nsme) {
            //setLayerType is missing on older platforms
        }

        setColor(0xFF000000);
    }

    public ColorPicker(Context context) {
        this(context, (byte) 0);
    }

    /**
     * Any alpha in the input is dropped. Neither the listener nor a redraw is triggered, so a
     * caller that changes the color after layout must invalidate the view itself.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
    }

    /**
     * Built a palette of colors (hues)
     */
    private static int[] buildHueColorArray() {
        // The 361 entries run from hue 360 at index 0 down to hue 0 at the last index, so the
        // strip shows 360 at its top and 0 at its bottom, matching the mapping in
        // moveTrackersIfNeeded and drawHuePanel.
        int[] hue = new int[361];

        int count = 0;
        for (int i = hue.length - 1; i >= 0; i--, count++) {
            hue[count] = Color.HSVToColor(new float[]{i, 1f, 1f});
        }

        return hue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawingRect comes from onSizeChanged; when padding and the offset leave no positive
        // area, nothing is drawn.
        if ((drawingRect.width() <= 0) || (drawingRect.height() <= 0)) {
            return;
        }

        drawPreview(canvas);
        drawPalette(canvas);
        drawHuePanel(canvas);
    }

    private void drawPreview(Canvas canvas) {
        RectF rect = previewRect;

        // The border rectangle is one pixel larger on each side and the fill drawn over it leaves
        // only a one-pixel frame.
        canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, borderPaint);

        final int opaque = 255;
        previewPaint.setColor(Color.HSVToColor(opaque, new float[]{hue, sat, val}));
        canvas.drawRect(rect, previewPaint);
    }

    private void drawPalette(Canvas canvas) {

        RectF rect = satValRect;

        canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, borderPaint);

        if (valShader == null) {
            //Black gradient has not been created yet.
            valShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        }

        //Recreate the white-to-color gradient for the current hue
        int rgb = Color.HSVToColor(new float[]{hue, 1f, 1f});
        // The two gradients are multiplied per pixel: the vertical one runs from white to black
        // and the horizontal one from white to the pure hue. The top-left corner therefore comes
        // out white, the top-right the full hue and the whole bottom edge black.
        satShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
        ComposeShader shader = new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY);
        satValPaint.setShader(shader);

        canvas.drawRect(rect, satValPaint);

        // Draw the little circle marker on top of the rectangle
        Point markerPosition = satToRect(sat, val);
        // A dark inner ring and a light outer ring keep the marker visible on both light and dark
        // parts of the palette.
        satValTrackerPaint.setColor(0xFF000000);
        canvas.drawCircle(markerPosition.x, markerPosition.y, PALETTE_CIRCLE_TRACKER_RADIUS - 1f * density, satValTrackerPaint);
        satValTrackerPaint.setColor(0xFFDDDDDD);
        canvas.drawCircle(markerPosition.x, markerPosition.y, PALETTE_CIRCLE_TRACKER_RADIUS, satValTrackerPaint);
    }

    private void drawHuePanel(Canvas canvas) {
        RectF rect = hueRect;

        canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, borderPaint);

        // The shader is attached to huePaint only when it is created, so it stays attached while
        // it is cached.
        if (hueShader == null) {
            hueShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, buildHueColorArray(), null, Shader.TileMode.CLAMP);
            huePaint.setShader(hueShader);
        }

        canvas.drawRect(rect, huePaint);

        // Draw the little marker before the hue component
        float tTop = hue * (rect.height()) / 360f;

        // Half of a 4 dp marker height; the marker is centred on the hue position.
        float halfPointerHeight = 4f * density / 2f;
        Point huePoint = new Point();
        // Hue is measured upward from the bottom edge. Example: strip height 300 at top 100 with
        // hue 90 gives tTop 75 and y = 300 - 75 + 100 = 325.
        huePoint.y = (int) (rect.height() - tTop + rect.top);
        huePoint.x = (int) rect.left;

        RectF r = new RectF();
        // The marker extends RECTANGLE_TRACKER_OFFSET beyond the strip on both sides.
        r.left = hueRect.left - RECTANGLE_TRACKER_OFFSET;
        r.right = hueRect.right + RECTANGLE_TRACKER_OFFSET;
        r.top = huePoint.y - halfPointerHeight;
        r.bottom = huePoint.y + halfPointerHeight;

        canvas.drawRoundRect(r, 2, 2, hueTrackerPaint);
    }


    /**
     * On ACTION_UP the start point is cleared before moveTrackersIfNeeded runs, so that call
     * returns false and the event falls through to View's handling. Only down and move events
     * change the color.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean update = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouchPoint = new Point((int) event.getX(), (int) event.getY());
                update = moveTrackersIfNeeded(event);
                break;
            case MotionEvent.ACTION_MOVE:
                update = moveTrackersIfNeeded(event);
                break;
            case MotionEvent.ACTION_UP:
                startTouchPoint = null;
                update = moveTrackersIfNeeded(event);
                break;
        }

        // A change notifies the listener with a fully opaque color and then redraws. Events that
        // change nothing go to the superclass.
        if (update) {
            if (listener != null) {
                listener.onColorChanged(Color.HSVToColor(255, new float[]{hue, sat, val}));
            }

            invalidate();
        } else {
            return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * The panel is chosen from where the gesture started rather than where the pointer is now. A
     * drag that leaves the panel keeps controlling it, with the position clamped to its edges.
     */
    private boolean moveTrackersIfNeeded(MotionEvent event) {
        if (startTouchPoint == null) {
            return false;
        }

        boolean update = false;

        int startX = startTouchPoint.x;
        int startY = startTouchPoint.y;

        if (hueRect.contains(startX, startY)) {
            // Calculate the hue based on y axis position
            float y = event.getY();
            RectF rect = hueRect;

            float height = rect.height();

            if (y < rect.top) {
                y = 0f;
            } else if (y > rect.bottom) {
                y = height;
            } else {
                y = y - rect.top;
            }

            // Example with height 300: y 75 gives hue 360 - 90 = 270; the top edge gives 360 and
            // the bottom edge gives 0.
            hue = 360f - (y * 360f / height);

            update = true;
        } else if (satValRect.contains(startX, startY)) {
            // Calculate sat and val based on x and y on axis respectively
            float x = event.getX();
            float y = event.getY();

            RectF rect = satValRect;
            float[] result = new float[2]; //[0] is sat, [1] is val

            float width = rect.width();
            float height = rect.height();

            if (x < rect.left) {
                x = 0f;
            } else if (x > rect.right) {
                x = width;
            } else {
                x = x - rect.left;
            }

            if (y < rect.top) {
                y = 0f;
            } else if (y > rect.bottom) {
                y = height;
            } else {
                y = y - rect.top;
            }

            // Example with a palette 200 wide and 200 tall: x 50 and y 150 give sat 0.25 and val 1
            // - 0.75 = 0.25.
            result[0] = 1f / width * x;
            result[1] = 1f - (1f / height * y);

            sat = result[0];
            val = result[1];

            update = true;
        }

        return update;
    }

    /**
     * The measure-spec modes are ignored; only the sizes are used. The width is the palette
     * square, taken as the height minus the preview height, plus the hue strip. Example at density
     * 1: height 400 gives width 400 - 50 + 40 = 390. If only 300 is available, the width becomes
     * 300 and the height is derived back as 300 - 40 + 50 = 310.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iw = MeasureSpec.getSize(widthMeasureSpec);
        int ih = MeasureSpec.getSize(heightMeasureSpec);

        int cw = (int) (ih - COLOR_PREVIEW_HEIGHT + HUE_PANEL_WIDTH);

        if (cw > iw) {
            cw = iw;
            ih = (int) (iw - HUE_PANEL_WIDTH + COLOR_PREVIEW_HEIGHT);
        }

        setMeasuredDimension(cw, ih);
    }

    /**
     * Inverse of the mapping in moveTrackersIfNeeded, truncated to whole pixels; val 1 maps to the
     * top edge.
     */
    private Point satToRect(float sat, float val) {
        float height = satValRect.height();
        float width = satValRect.width();
        Point point = new Point();

        point.x = (int) (sat * width + satValRect.left);
        point.y = (int) ((1f - val) * height + satValRect.top);

        return point;
    }

    /**
     * Everything the drawing and touch code reads is derived here from the new size and the
     * padding.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Gradients depend on the panel rectangles, so they are rebuilt on the next draw.
        valShader = null;
        hueShader = null;

        //update preview dimensions based on computed height
        COLOR_PREVIEW_HEIGHT = (float) (Math.min(50.0, h * 0.1) * density);
        COLOR_PREVIEW_WIDTH = COLOR_PREVIEW_HEIGHT * 3f;

        drawingRect = new RectF();
        drawingRect.left = drawingOffset + getPaddingLeft();
        drawingRect.right = w - drawingOffset - getPaddingRight();
        drawingRect.top = drawingOffset + getPaddingTop();
        drawingRect.bottom = h - drawingOffset - getPaddingBottom();

        RectF d = drawingRect;
        // The preview is centred horizontally and placed one pixel below the top to leave room for
        // its border.
        final float left = (d.left + d.right - COLOR_PREVIEW_WIDTH) / 2f;
        final float top = d.top + 1f;
        float bottom = top + COLOR_PREVIEW_HEIGHT;
        float right = left + COLOR_PREVIEW_WIDTH;
        previewRect = new RectF(left, top, right, bottom);
        d = drawingRect;
        // The palette is a square whose side is the height left after the preview, spacing and 1
        // px borders, limited so it stays left of the hue panel.
        final float sizeh = Math.min(d.height() - 2f - (PANEL_SPACING + COLOR_PREVIEW_HEIGHT),
                d.width() - 2f - PANEL_SPACING - HUE_PANEL_WIDTH);
        // The palette is inset one pixel for its border and sits below the preview plus spacing.
        final float leftr = d.left + 1f;
        final float topr = d.top + 1F + PANEL_SPACING + COLOR_PREVIEW_HEIGHT;
        right = leftr + sizeh;
        bottom = topr + sizeh;
        satValRect = new RectF(leftr, topr, right, bottom);
        // The hue strip is flush with the right edge and is HUE_PANEL_WIDTH minus 2 pixels wide.
        // Its top lines up with the palette and it reaches the bottom of the drawing area, so it
        // can be taller than the palette.
        final float left1 = d.right - HUE_PANEL_WIDTH + 1f;
        final float top1 = d.top + 1F + PANEL_SPACING + COLOR_PREVIEW_HEIGHT;
        bottom = d.bottom - 1f;
        right = d.right - 1f;
        hueRect = new RectF(left1, top1, right, bottom);
    }

    /**
     * Only one listener is kept; passing null stops notifications.
     */
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the new color as an ARGB int with alpha 255 each time a touch moves a tracker.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

}
