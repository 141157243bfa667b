/*
 * Switches a camera's flash into torch mode for scripts through one shared instance. turnOn opens
 * the camera only when none is held. From Honeycomb on it attaches a 1x1 SurfaceView to the
 * current activity and applies the torch setting once that surface exists; older versions start
 * the preview and set the torch directly. turnOff stops and releases the camera and removes that
 * view.
 */
package net.dorroria.ccps.hardware;

import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * <p>
 * The torch, or light, that is present on most Android Devices
 * </p>
 *
 */
public class Light {

    /**
     * Handle to the logging utility
     */
    private static final Logger LOG = LoggerFactory.IMPL;

    private static Light instance;
    private Camera camera;
    private SurfaceView surfaceView;

    private Light() {
    }

    @ScriptCallable
    public static Light getInstance() {
        if (instance == null)
            instance = new Light();
        return instance;
    }

    @ScriptCallable
    public void turnOn()
    {
        // Repeated calls while the torch is on do nothing.
        if (camera == null)
        {
            camera = Camera.open();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                surfaceView = new SurfaceView(ActivityRegistry.getCurrentInstance());
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                    public final void surfaceDestroyed(SurfaceHolder holder) {
                    }

                    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    // The preview is bound to this holder before it starts; on IOException the
                    // torch is not set, but the camera stays open.
                    public final void surfaceCreated(SurfaceHolder holder) {
                        try {
                            camera.setPreviewDisplay(holder);
                            camera.startPreview();
                            Camera.Parameters p = camera.getParameters();
                            p.setFlashMode("torch");
                            camera.setParameters(p);
                        } catch (IOException e) {
                            LOG.error(Light.class, "Failed to start camera. ", e);
                        }
                    }
                });
                ViewGroup ca = (ViewGroup) ActivityRegistry.getCurrentInstance().getWindow().getDecorView();
                ca.addView(surfaceView, 0, new RelativeLayout.LayoutParams(1, 1));
                ca.removeView(ca);
            } else {
                camera.startPreview();
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode("torch");
                camera.setParameters(p);
            }
        }
    }

    @ScriptCallable
    public void turnOff()
    {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // The view is removed from whichever activity is current at the time of this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && surfaceView != null) {
                ViewGroup ca = (ViewGroup) ActivityRegistry.getCurrentInstance().getWindow().getDecorView();
                ca.removeView(surfaceView);
                surfaceView = null;
            }
        }
    }
}
