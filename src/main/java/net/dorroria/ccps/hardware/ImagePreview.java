/*
 * Shows a camera preview and takes one still picture after a countdown, writing the JPEG to the
 * caller's "output" URI. Each surfaceChanged starts the counter and replaces the delay timer; when
 * the timer fires, the counter stops, the camera autofocuses and the picture is taken. The JPEG
 * callback then ends the activity with RESULT_OK, or with RESULT_CANCELED on any error.
 * surfaceDestroyed and cancel shut the timer down so no picture follows.
 */
package net.dorroria.ccps.hardware;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.OutputStream;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.widget.CounterTextView;

/**
 * This class is used to capture a still image after a countdown delay.
 */
final class ImagePreview extends Preview
{
    public ImagePreview(Cameras parent, CounterTextView counterTextView, int camera)
    {
        super(parent, counterTextView, camera);
    }
    
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        super.surfaceDestroyed(holder);
        if(cameraDelayTimer != null)
        {
            cameraDelayTimer.shutdownNow();
            cameraDelayTimer = null;
        }
    }
    
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {
        super.surfaceChanged(holder, format, w, h);
        counterTextView.start();
        if(cameraDelayTimer != null)
        {
            cameraDelayTimer.shutdownNow();
        }
        cameraDelayTimer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Camera Delay"));
        // The delay is the counter's limit in seconds, e.g. 3 becomes 3000 ms; the picture is
        // taken whether or not focusing succeeded.
        cameraDelayTimer.schedule(new TimerTask() {
                public final void run() {
                    // The timer runs on its own thread, so the counter is stopped on the UI
                    // thread.
                    cameraPreview.runOnUiThread(new Runnable() {
                        public final void run() {
                            counterTextView.stop();
                        }
                    });
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        public final void onAutoFocus(boolean success, Camera camera) {
                            mCamera.takePicture(shutterCallback, rawPictureCallback, jpgPictureCallback);
                        }
                    });
                }
        }, counterTextView.getDurationLimit()*1000, TimeUnit.MILLISECONDS);
    }
    
    @Override
    public final void cancel()
    {
        if(cameraDelayTimer != null)
        {
            cameraDelayTimer.shutdownNow();
            cameraDelayTimer = null;
        }
        if(counterTextView != null)
        {
            counterTextView.stop();
        }
        // Stops the countdown first, then falls back to the inherited pause.
        super.pause();
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		public final void onShutter() {
		}
    };

    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {

		public final void onPictureTaken(byte[] data, Camera camera) {
		}
    };

    Camera.PictureCallback jpgPictureCallback = new Camera.PictureCallback() {

		public final void onPictureTaken(byte[] data, Camera camera) {
			// Any failure opening or writing the stream cancels the activity; the stream is closed
			// in finally even when writing fails.
			try
			{
                OutputStream imageFileOS = 
                        cameraPreview.getContentResolver().openOutputStream((Uri)cameraPreview.getIntent().getParcelableExtra("output"));
                try
                {
                    imageFileOS.write(data);
                    imageFileOS.flush();
                } finally
                {
                    imageFileOS.close();
                }
                cameraPreview.setResult( Activity.RESULT_OK);
                cameraPreview.finish();
			} catch (Exception e)
			{
                cameraPreview.setResult(Activity.RESULT_CANCELED);
                cameraPreview.finish();
			}
		}
    };
}
