/*
 * Shows a non-clickable map centred on the best known location with a user-location overlay, then
 * saves that view as a JPEG from a background thread started in onResume. The thread waits, reads
 * the view's drawing cache on the UI thread through a FutureTask and retries the write a few
 * times. It then ends with RESULT_OK and the file URI in the launching intent, or with
 * RESULT_CANCELED. Cancelling the progress dialog interrupts the thread and finishes with
 * RESULT_CANCELED. backgroundThread is shared by onResume, the cancel listener and the capture
 * loop.
 */
package net.dorroria.ccps.hardware;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.AndroidMapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayFactory;
import net.dorroria.ccps.obj.panel.map.overlay.mylocation.LocationOverlay;
import net.dorroria.ccps.script.FileManager;

/**
 * Captures a screenshot of the current map view, saves it as a JPEG file and returns the file's URI as the
 * intent data. Sets the result code accordingly to <code>Activity.RESULT_OK</code> or
 * <code>Activity.RESULT_CANCELED</code>.
 */

public class MapScreenshot extends Activity {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * The same 0.2 span is passed to zoomToSpan for both axes.
     */
    private static double MAP_VIEW_SPAN = 0.2D;
    private AndroidMapView mapView;
    /**
     * Kept so that onResume can skip starting a second capture and the cancel listener can
     * interrupt the running one.
     */
    private Thread backgroundThread;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.setCurrentInstance(this);
        mapView = new AndroidMapView(this);
        // getViewBitmap reads the view's drawing cache, which is switched on here before anything
        // is captured.
        mapView.getInnerView().setDrawingCacheEnabled(true);
        mapView.getInnerView().setClickable(false);
        mapView.getMapController().zoomToSpan(new PointD(MAP_VIEW_SPAN, MAP_VIEW_SPAN));
        final Location centerLoc = LocatorFactory.getLocator().getBestKnownLocation();
        if (centerLoc != null) {
            // The location is given in EPSG:4326 as (longitude, latitude), x first, and converted
            // to the viewport's SRS before centring; with no known location the controller's
            // default centre is kept.
            final PointD p = Converter.convert(
                    SRS.EPSG4326, mapView.getViewport().getSrs(),
                    new PointD(centerLoc.getLongitude(), centerLoc.getLatitude()));
            mapView.getMapController().setCenter(p);
        }
        final LocationOverlay o = new OverlayFactory().createUserLocationOverlay();
        o.setOverlayTitle("Current Location");
        o.setEnabled(true);
        // Overlays are added only under the map's write lock, which the finally block always
        // releases.
        final Lock lock = mapView.getOverlayWriteLock();
        try {
            lock.lock();
            mapView.getOverlays().add(o);
        } finally {
            lock.unlock();
        }
        setContentView(mapView.getInnerView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume while a capture is still running returns here, so only one capture thread and
        // one dialog exist at a time.
        if (backgroundThread != null && backgroundThread.isAlive()) {
            return;
        }
        final Dialog dialog = ProgressDialog.show(this, "", getString(R.string.takingMapScreenshot));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Interrupting makes the sleeps or capture.get() throw InterruptedException, which
                // ends the thread before it sets a result of its own.
                backgroundThread.interrupt();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        backgroundThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The same file name is used on every run, and FileOutputStream truncates it, so
                // each attempt overwrites the last one.
                final File outputFile = FileManager.getFile("map_screenshot.jpg");
                boolean success = false;
                try {
                    Thread.sleep(1000L);
                    final int maxTries = 3;
                    int curTries = 0;
                    // The test runs before the increment, so there are up to four attempts
                    // (curTries becomes 1, 2, 3, 4), each after a 5 s wait: about 1 + 4 × 5 = 21 s
                    // before giving up.
                    while (curTries <= maxTries && !success) {
                        Thread.sleep(5000L);
                        curTries++;
                        try {
                            final FileOutputStream fos = new FileOutputStream(outputFile);
                            try {
                                // The view is read on the UI thread. A null bitmap makes compress
                                // throw, and that counts as a failed attempt.
                                final FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                                    @Override
                                    public Bitmap call() {
                                        return getViewBitmap(mapView);
                                    }
                                });
                                runOnUiThread(capture);
                                // get() blocks until the UI thread has run the callable; an
                                // exception thrown inside it arrives as ExecutionException and
                                // falls to the generic catch.
                                final Bitmap image = capture.get();
                                image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            } finally {
                                fos.close();
                            }
                            success = true;
                        } catch (final InterruptedException e) {
                            // A cancel while waiting for the capture ends the thread, as during
                            // the sleeps.
                            throw e;
                        } catch (final Exception e) {
                            // After the increment, attempts 1 to 3 log a warning and the loop goes
                            // on; attempt 4 shows an error alert and the loop exits with success
                            // still false.
                            if (curTries <= maxTries) {
                                LOG.warn(MapScreenshot.class, "Unable to get screen shot, trying again", e);
                            } else {
                                LOG.errorShowAlert(MapScreenshot.class, "Unable to get screen shot, giving up", e);
                            }
                        }
                    }
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag and returns without dismissing the dialog or
                    // finishing; the cancel listener, the only caller of interrupt here, has
                    // already set the result and called finish.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (success) {
                    // The result carries the activity's own launching intent, with the file URI
                    // set as its data.
                    getIntent().setData(Uri.fromFile(outputFile));
                    setResult(RESULT_OK, getIntent());
                } else {
                    setResult(RESULT_CANCELED, getIntent());
                }
                dialog.dismiss();
                finish();
            }
        }, "Map ScreenShot BG Thread");
        backgroundThread.start();
    }

    /**
     * Runs on the UI thread, as the FutureTask above arranges. It forces caching on with a zero
     * background colour, builds the cache and takes a bitmap from it. Both saved settings are
     * restored on the success and failure paths alike. Returns null when no cache could be built.
     */
    private static Bitmap getViewBitmap(final AndroidMapView view) {
        Bitmap bitmap = null;
        view.getInnerView().clearFocus();
        view.getInnerView().setPressed(false);
        final boolean willNotCache = view.getInnerView().willNotCacheDrawing();
        view.getInnerView().setWillNotCacheDrawing(false);
        final int color = view.getInnerView().getDrawingCacheBackgroundColor();
        view.getInnerView().setDrawingCacheBackgroundColor(0);
        if (color != 0) {
            // A cache built with a non-zero background colour is dropped, so buildDrawingCache
            // makes a fresh one with colour 0.
            view.getInnerView().destroyDrawingCache();
        }
        view.getInnerView().buildDrawingCache();
        final Bitmap cacheBitmap = view.getInnerView().getDrawingCache();
        if (cacheBitmap == null) {
            LOG.error(MapScreenshot.class, "failed getViewBitmap(" + view + ")", new RuntimeException());
            view.getInnerView().setWillNotCacheDrawing(willNotCache);
            view.getInnerView().setDrawingCacheBackgroundColor(color);
            return bitmap;
        }
        // The bitmap is taken before destroyDrawingCache below releases the cache.
        bitmap = Bitmap.createBitmap(cacheBitmap);
        view.getInnerView().destroyDrawingCache();
        view.getInnerView().setWillNotCacheDrawing(willNotCache);
        view.getInnerView().setDrawingCacheBackgroundColor(color);
        return bitmap;
    }
}
