/*
 * Records video from the preview camera into a file for up to a set number of seconds.
 * surfaceCreated builds and prepares a MediaRecorder on the unlocked camera. surfaceChanged
 * schedules the recording and the on-screen counter to start 1.5 s later on the UI thread. The
 * recorder's info listener finishes the activity with RESULT_OK and the file URI when the limit is
 * reached. pause, surfaceDestroyed and cancel stop or release the recorder, counter and timer.
 */
package net.dorroria.ccps.hardware;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.widget.CounterTextView;

final class VideoPreview extends Preview {

    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * Created in surfaceCreated and started from the timer task; pause and surfaceDestroyed
     * release it.
     */
    MediaRecorder recorder;
    /**
     * The limit is in seconds; surfaceCreated turns it into milliseconds.
     */
    private int recordDuration;
    private Uri fileLocation;
    /**
     * A single-thread scheduler that is non-null once a start is scheduled, so later
     * surfaceChanged calls schedule nothing until cancel clears it.
     */
    private ScheduledExecutorService timer;

    public VideoPreview(Cameras cameraPreview, int recordDuration, Uri fileLocation,
                        CounterTextView counterTextView, int cameraToUse) {
        super(cameraPreview, counterTextView, cameraToUse);
        this.fileLocation = fileLocation;
        this.recordDuration = recordDuration;
    }

    @Override
    public final void pause() {
        super.pause();
        counterTextView.stop();
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws IllegalStateException when recording never started,
                // for example on a pause within the 1.5 s delay; that exception is caught and
                // logged here.
                recorder.stop();
                recorder.release();
            } catch (Exception e) {
                LOG.error(Preview.class, "Failed to stop the recorder");
            }
        }
    }

    @Override
    public final void resume() {
        super.resume();
        //don't need to do anything else
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (timer == null) {
            // Starts the recording after 1.5 seconds
            timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Cameras"));
            timer.schedule(new TimerTask() {

                public final void run() {

                    // The recorder start and the counter both run on the activity's UI thread.
                    cameraPreview.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            try {
                                recorder.start();
                            } catch (IllegalStateException e) {
                                LOG.error(Preview.class, "Failed to start the recorder");
                                return;
                            }
                            counterTextView.start();
                        }
                    });
                }

            }, 1500, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        final Uri fileLocation = this.fileLocation;
        recorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder can take it through setCamera.
        mCamera.unlock();
        recorder.setCamera(mCamera);
        // Both sources are set before setProfile, which sets the output format and encoders from
        // the high-quality profile.
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        recorder.setProfile(profile);

        recorder.setOutputFile(fileLocation.getPath());
        // Converts seconds to milliseconds: a duration of 30 gives 30000 ms.
        recorder.setMaxDuration(recordDuration * 1000);
        // Finish when the maximum duration is reached
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            public final void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    //return the video file location
                    cameraPreview.setResult(Activity.RESULT_OK);
                    // fileLocation here is the final local copy taken at the top of this method,
                    // which the listener captures.
                    cameraPreview.getIntent().setData(fileLocation);
                    cameraPreview.finish();
                } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
                    //get out
                    cameraPreview.setResult(Activity.RESULT_CANCELED);
                    cameraPreview.finish();
                }
                //Nothing else to do here
            }
        });
        
        // The preview surface and orientation hint are set before prepare, which must come after
        // all configuration.
        int rotation = getCameraRotation();
        recorder.setPreviewDisplay(mHolder.getSurface());
        recorder.setOrientationHint(rotation);
        try {
            recorder.prepare();
        } catch (IllegalStateException | IOException e) {
            LOG.error(Preview.class, "Failed to prepare the recorder");
            cameraPreview.finish();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        recorder.release();
    }

    @Override
    public final void cancel() {
        if (timer != null) {
            timer.shutdown();
            timer = null;
        }
        if (counterTextView != null) {
            counterTextView.stop();
        }
    }
}
