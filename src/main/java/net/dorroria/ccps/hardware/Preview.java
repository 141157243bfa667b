/*
 * Camera preview base class. resume() opens the camera by id, the surface callbacks attach it to
 * this view's holder, orient it and start the preview, and pause() stops and releases it. resume()
 * has to run before the surface is created, because surfaceCreated and surfaceChanged use mCamera
 * directly.
 */
package net.dorroria.ccps.hardware;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.widget.CounterTextView;

/**
 * Camera preview surface of the Cameras activity. The camera is opened by resume() and released
 * by pause(); subclasses take the picture or record the video.
 */
abstract class Preview extends SurfaceView implements SurfaceHolder.Callback
{
    protected Cameras cameraPreview;
    protected CounterTextView counterTextView;
    protected Camera mCamera;
    protected SurfaceHolder mHolder;
    protected ScheduledExecutorService cameraDelayTimer;
    /**
     * Device camera id, passed to both Camera.open and Camera.getCameraInfo.
     */
    private int camera;

    public Preview(Cameras cameraPreview, CounterTextView counterTextView, int camera)
    {
        super(cameraPreview);
        this.cameraPreview = cameraPreview;
        this.counterTextView = counterTextView;
        this.camera = camera;
        mHolder = getHolder();
        // Registering as the callback makes the holder call surfaceCreated, surfaceChanged and
        // surfaceDestroyed on this view.
        mHolder.addCallback(this);
    }

    public void resume()
    {
        // A repeated resume keeps the already open camera instead of opening it a second time.
        if (mCamera == null)
        {
            mCamera = Camera.open(camera);
        }
    }

    public void pause()
    {
        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.release();
            // Cleared after release, so a later resume reopens the camera and a second pause does
            // nothing.
            mCamera = null;
        }
    }

    public abstract void cancel();

    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e)
        {
            // On failure the error is only logged, and the preview then has no display to draw on.
            LoggerFactory.IMPL.error(Preview.class, "Failed to set the preview display", e);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        int rotation = getCameraRotation();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camera, info);
        // The front camera's preview is mirrored, so it turns the other way.
        mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation);
        Camera.Parameters parameters = mCamera.getParameters();
        // Records the rotation in the pictures the camera takes; it is separate from the on-screen
        // orientation set above.
        parameters.setRotation(rotation);
        mCamera.setParameters(parameters);
        // The preview restarts each time the surface changes, with the new orientation.
        mCamera.startPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mCamera != null)
        {
            // Only the preview stops here; the camera stays open until pause().
            mCamera.stopPreview();
        }
    }

    /**
     * Degrees the camera image must be turned to stand upright on the current display rotation.
     */
    protected int getCameraRotation()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camera, info);
        // ROTATION_0 matches no case and leaves degrees at 0.
        int degrees = 0;
        switch (cameraPreview.getWindowManager().getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Example: a front camera with orientation 270 on ROTATION_0 gives 270, and
            // surfaceChanged then shows (360 - 270) % 360 = 90.
            return (info.orientation + degrees) % 360;
        }
        // Example: a back camera with orientation 90 on ROTATION_90 gives (90 - 90 + 360) % 360 =
        // 0. The + 360 keeps the result from going negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
