package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;

/**
 * Wrapper for the cached and on-screen bitmap and its caching thread.
 */
final class CachingWrapper {
    
    /** The on-screen bitmap image that is actually drawn to the screen canvas. */
    protected Bitmap onscreenBitmap = null;
    /** The off-screen bitmap image that is drawn-to and then swapped with the on-screen image when ready. */
    protected Bitmap offscreenBitmap = null;
    /** The canvas of the off-screen bitmap for the caching thread to draw to. */
    protected Canvas offscreenCanvas = null;
    
    /** The runnable that draws to the cached bitmap. */
    protected CachingRunnable cachingRunnable;
    /** The caching thread with a queue that will execute the caching runnables. */
    protected CCPSThreadPoolExecutor cachingPoolExecutor;
    /** The bitmap with the latest drawn tiles */
    protected CachedBitmap cachedBitmap;
    /** The paint object used to draw the latest cached bitmap at the proper location and scale. */
    protected Paint cachedBitmapPaint;
    /** For animation, the top-left pixels of the last full-res cached bitmap. */
    protected Point ulPixels;
    /** For animation, the lower-right pixels of the last full-res cached bitmap. */
    protected Point lrPixels;
    /** The last drawn MapViewCanvas to be used for drawing the cached bitmap. */
    protected MapViewCanvas cachedCanvas;
    
    /**
     * Construct the CachingWrapper
     * @param name The name used to describe the caching runnable.
     * @param cachingRunnable The caching runnable.
     */
    public CachingWrapper(String name, CachingRunnable cachingRunnable) {
        // Each wrapper owns a single-thread executor, so its caching runs execute one at a time,
        // in the order they were submitted.
        this.cachingRunnable = cachingRunnable;
        
        // 1 thread, 10 second keep-alive, FIFO queue
        cachingPoolExecutor = new CCPSThreadPoolExecutor("MapView " + name  + " Caching Thread", 1, 10l, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        
        cachedBitmap = new CachedBitmap();
        offscreenCanvas = GraphicsFactory.createCanvas();
        cachedBitmapPaint = GraphicsFactory.createPaint();
        cachedBitmapPaint.setDither(false);
        
        ulPixels = GraphicsFactory.createPoint();
        lrPixels = GraphicsFactory.createPoint();
    }
    
    /**
     * Everything is cleared under the wrapper's own lock. shutdownNow interrupts a running caching
     * task and drops queued ones. A second call skips the shutdown because the executor field is
     * already null.
     */
    public final void destroy() {
        synchronized (this) {
            if (cachingPoolExecutor != null) {
                cachingPoolExecutor.shutdownNow();
                cachingPoolExecutor = null;
            }
            onscreenBitmap = null;
            offscreenBitmap = null;
            cachedBitmap = null;
            cachedCanvas = null;
            offscreenCanvas = null;
        }
    }

}
