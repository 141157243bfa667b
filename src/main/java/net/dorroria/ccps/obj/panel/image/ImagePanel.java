/*
 * Shows one image inside a map panel. The map's spatial reference is set to image pixels and the
 * decoded bitmap becomes the basemap, with an optional draw-canvas overlay on top. render builds
 * the view once and caches it until destroy clears it. The bitmap can arrive at once or through a
 * callback; both paths go through handleBitmap, which records the image size. After each layout,
 * minZoom is recalculated so the whole image fits, and on a new render the viewport is then
 * centred on the image. Saving draws the canvas features onto the image bitmap on the UI thread,
 * writes a JPEG, and reloads it from disk.
 */
package net.dorroria.ccps.obj.panel.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.draw.DrawCanvas;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasHostOverlay;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ImageOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EnvironmentFactory;

public abstract class ImagePanel extends MapPanel
{
    /**
     * Cached result of render; null means not yet rendered or destroyed since.
     */
    private Object view;

    /**
     * Zoom factors, while the viewport works in scales that are their reciprocals: maxZoom 4 gives
     * a smallest scale of 0.25. minZoom is overwritten on every layout change.
     */
    protected float minZoom;
    protected float maxZoom;
    protected Image image;
    protected FeatureRenderer featureRenderer;
    /**
     * Set on a render with RenderState.NEW and cleared once the layout listener has centred the
     * image.
     */
    protected boolean zoomRequired;
    protected DrawCanvasHostOverlay drawCanvasHostOverlay;
    protected DrawCanvas drawCanvas;
    protected Geometry geoBounds;

    public ImagePanel()
    {
        super();
        this.featureRenderer = new FeatureRenderer();
    }

    @Override
    public synchronized Object render(StylesWrapper styles,
                                      Object parent,
                                      Renderable renderableParent,
                                      RenderState prevState) {
        // Only the first call after construction or destroy builds the view; later calls return
        // the cached view and ignore the new styles and parent.
        if (view == null) {
            view = super.render(styles, parent, renderableParent, prevState);
            final MapView mapView = getCurrentMapView();
            final MapViewport viewport = mapView.getViewport();
            // For a new render, centring waits for layout; otherwise the zoom limits and the saved
            // prevScale are restored at once.
            if( prevState == RenderState.NEW )
                zoomRequired = true;
            else
            {
                viewport.setPreferredMapScales(new double[]{1.0 / maxZoom, 1.0 / minZoom});
                viewport.setScale(prevScale);
            }

            // The host overlay is created lazily from a canvas set before rendering and is added
            // while holding the map view's overlay write lock.
            if (drawCanvasHostOverlay == null && drawCanvas != null) {
                drawCanvasHostOverlay = new DrawCanvasHostOverlay(drawCanvas);
            }
            if (drawCanvasHostOverlay != null) {
                final Lock writelock = mapView.getOverlayWriteLock();
                try {
                    writelock.lock();
                    mapView.getOverlays().add(drawCanvasHostOverlay);
                } finally {
                    writelock.unlock();
                }
            }

            //let the map settle before applying zoom
            addLayoutListener(new LayoutListener() {
                // Example: a 1000x1000 view and a 2000x1000 image give minZoom = min(0.5, 1) =
                // 0.5, so the largest allowed scale is 2. The image midpoint (1000,500) is
                // converted to pixels at scale 1 and used as the centre, and then the scale is set
                // to 2.
                public final void layoutChanged(int left, int top, int right, int bottom) {
                    //adjust the min zoom so that it fits the map view size
                    minZoom = calculateMinZoom(left, top, right, bottom);
                    viewport.setPreferredMapScales(new double[]{1.0 / maxZoom, 1.0 / minZoom});
                    // Both dimensions come from handleBitmap. Until they are known, zoomRequired
                    // stays true and the next layout change tries again.
                    if( zoomRequired && image.getWidth() != null && image.getHeight() != null)
                    {
                        Point centerPoint = GraphicsFactory.createPoint(0, 0);
                        //center at the middle of the image
                        viewport.setScale(1);
                        viewport.toPixels( new PointD(image.getWidth()/2,image.getHeight()/2), centerPoint);

                        viewport.setCenter(centerPoint);
                        viewport.setScale(1.0 / minZoom);

                        zoomRequired = false;
                    }
                }
            });

            // Map coordinates become image pixel coordinates, matching the ImageOverlay basemap
            // built in handleBitmap.
            viewport.setSrs(SRS.IMAGE_PIXELS);
            image.setAutoRotate();
            // The bitmap may be returned directly or delivered later through the callback; either
            // way it reaches handleBitmap.
            Bitmap bitmap = image.getBitmap(new Image.BitmapCallback() {
                @Override
                public final void bitmapRetrieved(Bitmap bitmap) {
                    handleBitmap(bitmap);
                }
            });
            if (bitmap != null) {
                handleBitmap(bitmap);
            }
            decorateView(view, styles);
        }
        return view;
    }

    @Override
    public final Object getView() {
        return view;
    }

    protected void decorateView(Object o, StylesWrapper styles) {}

    @ScriptCallable
    public void setDrawCanvas(DrawCanvas canvas) {
        drawCanvas = canvas;
        if (drawCanvasHostOverlay != null) {
            drawCanvas.setDrawCanvasHost(drawCanvasHostOverlay);
        }

    }

    /**
     * Stores the dimensions that calculateMinZoom and the centring step read, then installs the
     * bitmap as the basemap.
     */
    protected final void handleBitmap(Bitmap bitmap) {
        image.setWidth(bitmap.getWidth());
        image.setHeight(bitmap.getHeight());
        getCurrentMapView().setBasemap(new ImageOverlay(bitmap, SRS.IMAGE_PIXELS));
    }

    /**
     * For each axis, the view size divided by the image size, but only where the image is larger;
     * otherwise 1. A 1080x1920 view and a 4000x3000 image give min(0.27, 0.64) = 0.27. The result
     * is never above 1.
     */
    protected final float calculateMinZoom(int left, int top, int right, int bottom) {
        float ratioW = right - left;
        float ratioH = bottom - top;

        if (image.getWidth() != null && image.getWidth() > ratioW) {
            ratioW /= image.getWidth();
        } else {
            ratioW = 1;
        }

        if (image.getHeight() != null && image.getHeight() > ratioH) {
            ratioH /= image.getHeight();
        } else {
            ratioH = 1;
        }
        return Math.min(ratioW, ratioH);
    }

    public final void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public final void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    @Override
    public void destroy()
    {
        // Clearing view makes the next render rebuild everything; the canvas is dropped too, so it
        // must be set again.
        super.destroy();
        view = null;
        drawCanvasHostOverlay = null;
        drawCanvas = null;
    }

    @Override
    public Geometry getAoi() {
        return null;
    }

    @ScriptCallable
    public void saveToMediaLibrary() throws FileNotFoundException {
        File saveDir = new File(EnvironmentFactory.getExternalStoragePublicDirectory(EnvironmentFactory.PublicDirectoryType.Pictures), "Acme");

        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        File file = new File(saveDir, UUID.randomUUID() + ".jpg");
        Bitmap bitmap = saveImage(file, Bitmap.Format.JPEG);
        _saveToMediaLibrary(file);
        bitmap.recycle();
    }

    @ScriptCallable
    public String saveImage() throws FileNotFoundException {
        File saveDir = new File(FileManager.getFileDirectory(), "Images");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        File imageFile = new File(saveDir, UUID.randomUUID() + ".jpg");
        Bitmap bitmap = saveImage(imageFile, Bitmap.Format.JPEG);

        Bitmap thumb = GraphicsFactory.createScaledBitmap(bitmap, 512, 384, true);

        // If scaling yields no thumbnail, only the full image is kept.
        if (thumb != null) {
            FileManager.writeFile(FileManager.getThumbnailFile(imageFile), thumb);
            thumb.recycle();
        }

        String filePath = imageFile.getAbsolutePath();
        bitmap.recycle();
        return filePath;
    }

    /**
     * The bitmap is fetched with no callback and made mutable so the canvas can draw on it.
     * runOnUiThreadAndWait blocks until drawing is done, so compress sees the features. The JPEG
     * is written at quality 100.
     */
    private Bitmap saveImage(File imageFile, Bitmap.Format format) throws FileNotFoundException {
        final Bitmap bitmap = image.getBitmap(null);
        bitmap.makeMutable();

        // draw the canvas features onto the image bitmap before saving
        ThreadDispatcher.runOnUiThreadAndWait(new Runnable() {
            @Override
            public final void run() {
                // Without a host overlay nothing is drawn, and the plain image is saved.
                if (drawCanvasHostOverlay == null) {
                    return;
                }
                Canvas canvas = GraphicsFactory.createCanvas();
                canvas.setBitmap(bitmap);

                for (DrawCanvasFeature feature : drawCanvasHostOverlay.getDrawCanvasFeatures()) {
                    featureRenderer.drawFeature(null, null, canvas, feature, GraphicsFactory.createPoint(), null, null);
                }
            }
        });

        OutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            bitmap.compress(format, 100, fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                } catch (IOException e) {
                }
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // The drawn bitmap is recycled, and callers get a fresh decode of the written file, which
        // they must recycle themselves.
        bitmap.recycle();

        return GraphicsFactory.decodeFile(imageFile.getAbsolutePath());
    }

    @ScriptCallable
    public static String getMimeType() {
        return "image/*";
    }

    @ScriptCallable
    public void setGeoBounds(Geometry bounds) {
        geoBounds = bounds;
    }

    @ScriptCallable
    @Override
    public Geometry getWorldExtents() {
        // Without bounds set, this returns the whole-world longitude/latitude envelope (-180..180,
        // -90..90).
        return geoBounds == null ? new Envelope(null, -180.0, -90.0, 180.0, 90.0) : geoBounds;
    }

    @Override
    public final boolean isShowZoomToWorldExtends()
    {
        return false;
    }

    /**
     * Platform hook called by saveToMediaLibrary after the JPEG has been written.
     */
    protected abstract void _saveToMediaLibrary(File file);
}
