/*
 * Shows the live preview of one available camera on a surface and controls it: surface callbacks
 * start and stop the camera, touches zoom or focus, and public methods switch cameras, take photos
 * and record video or audio. The needsInit flag pairs initializeActiveCamera with
 * destroyActiveCamera, so a camera is initialized only once until it is destroyed again. The
 * recording flag blocks camera switching while a recording runs. An orientation listener restarts
 * the camera when the display flips by 180 degrees.
 */
package net.dorroria.ccps.media.v2;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.v2.camera.Camera;
import net.dorroria.ccps.media.v2.camera.CameraFactory;

public class AndroidCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
	private static final Logger LOG = LoggerFactory.IMPL;
	
	/**
	 * Set once a video or audio recording starts, and cleared by the stop methods or by a failed
	 * start; switchToNextActiveCamera refuses to switch while it is true.
	 */
	private boolean recording = false;

    /**
     * Index into availableCameras; it starts at 0, so the first camera is used until a switch.
     */
    private int activeCamera;
    private OrientationEventListener orientationListener = null;
	/**
	 * True when the active camera must be initialized and its preview started; it starts true so
	 * the first surfaceCreated does both.
	 */
	private boolean needsInit = true;
    /**
     * Fetched once when the view is built; every camera call indexes this array with activeCamera,
     * so it must hold at least one camera.
     */
    private Camera[] availableCameras = CameraFactory.getAvailableCameras();
    /**
     * Finger distance at the last zoom step, used as the baseline for the next pinch decision.
     */
    private float prevDist;
	private AudioVisualizer visualizer;

	
	public AndroidCameraPreview() {
        super(ActivityRegistry.getCurrentInstance());

        getHolder().addCallback(this);
        setFocusable(true);
		setFocusableInTouchMode(true);
        
        orientationListener = new OrientationEventListener(ActivityRegistry.getCurrentInstance()) {

        	// Seeded with the rotation at construction, so the first callback compares against a
        	// real value.
        	private int previousRotation = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay().getRotation();
            
            /**
             * On a 180 degree rotation the active camera is destroyed and then
             * initialized again.
             */
            @Override
            public final void onOrientationChanged(int orientation) {
            	int rotation = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay().getRotation();
            	
            	// Only a jump straight to the opposite rotation restarts the camera; a quarter
            	// turn, such as 0 to 90, only updates previousRotation.
            	if (
           			(previousRotation == Surface.ROTATION_0 && rotation == Surface.ROTATION_180)
           			|| (previousRotation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270)
           			|| (previousRotation == Surface.ROTATION_180 && rotation == Surface.ROTATION_0)
           			|| (previousRotation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90)
           		) {
	            	destroyActiveCamera();
	            	initializeActiveCamera();
            	}
            	
            	previousRotation = rotation;
            }
        };
    }
	
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The listener is enabled only when the device can report orientation, but
        // surfaceDestroyed disables it either way.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

		// The camera starts here, not in the constructor, because startPreview draws into the
		// holder's surface, which exists only from this callback on.
		initializeActiveCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        orientationListener.disable();
        destroyActiveCamera();
    }

	@Override
	@SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        //Two pointer touch
        if (event.getPointerCount() > 1 && availableCameras[activeCamera].isZoomSupported()) {
      
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
      
            float dist = (float) Math.sqrt(x * x + y * y);
      
            // When a second finger lands, the current distance becomes the baseline and no zoom
            // happens yet.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                prevDist = dist;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Example with a 10px threshold and a 100px baseline: moving to 106px does
                // nothing, while 112px zooms in once and 112px becomes the new baseline.
                double limit = GraphicsFactory.convertDipsToPixels(5); //touch distance must be at least 5dp to zoom.
                if (dist > prevDist && (dist - prevDist) >= limit) {
                    availableCameras[activeCamera].zoomIn(); //perform zoom in.
                    prevDist = dist;
                }
                else if (dist < prevDist && (prevDist - dist) >= limit) {
                        availableCameras[activeCamera].zoomOut(); //perform zoom out.
                        prevDist = dist;
                }
            }
        }
        //Single pointer or touch
        else {
            // With a single finger, lifting it focuses at the touch point; all other actions are
            // consumed without effect.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                availableCameras[activeCamera].focus(event.getX(), event.getY());
            }
        }
        return true; //we handled the touch event.
    }
	
	/**
	 * Does nothing while the camera is already initialized, so repeated calls from surfaceCreated
	 * and the orientation listener do not start it twice.
	 */
	public final void initializeActiveCamera() {
        if (needsInit) {
        	availableCameras[activeCamera].init();
        	availableCameras[activeCamera].startPreview(getHolder());
            needsInit = false;	
        }
	}
	
	/**
	 * Always destroys the camera and marks it for re-initialization, even if it was already
	 * destroyed.
	 */
	public final void destroyActiveCamera() {
		availableCameras[activeCamera].destroy();
		needsInit = true;
	}
	
	public int getCameraCount() {
		return availableCameras.length;
	}
	
	public final void switchToNextActiveCamera() {
		if (recording) {
			//Do not allow the camera to be switched while recording
			return;
		}
		
		// The index wraps around: with 2 cameras, index 1 becomes (1 + 1) % 2 = 0. The old camera
		// is destroyed before activeCamera changes, so destroy acts on the camera being left.
		int newCamera = (activeCamera + 1) % availableCameras.length;

		destroyActiveCamera();		
		activeCamera = newCamera;
		initializeActiveCamera();
	}
	
	/**
	 * Wraps the caller's callback and passes both the shutter event and the captured photo
	 * straight through.
	 */
	public final void takePhoto(final CapturePhotoCallback callback) {
	    availableCameras[activeCamera].takePhoto(new CapturePhotoCallback() {
	        
	        @Override
            public final void photoCaptured(CapturedMedia photoItem) {
                callback.photoCaptured(photoItem);
            }

            @Override
            public final void onShutter() {
                callback.onShutter();
            }
        });
	}
	
	/**
	 * Returns false, with recording left false, if the camera throws while starting; the flag is
	 * set only after recordVideo returns.
	 */
	public final boolean recordVideo(final RecordVideoCallback callback) {
	    try {
			availableCameras[activeCamera].recordVideo(new RecordVideoCallback() {
			    
			    @Override
                public final void videoRecorded(CapturedMedia videoItem) {
                    callback.videoRecorded(videoItem);
                    // Restart the preview in case it stopped after recording
                    availableCameras[activeCamera].startPreview(getHolder());
                }
            });
			recording  = true;
	    } catch (Exception e) {
	    	LOG.error(AndroidCameraPreview.class, "Failed to start recording video.");
	    	recording = false;
	    	return false;
	    }
	    return true;
	}
	
    /**
     * Adds an AudioVisualizer to the parent, which must be a FrameLayout, and hands it to the
     * camera before recording starts. On any failure the visualizer is removed again and false is
     * returned.
     */
    public final boolean recordAudio(final RecordAudioCallback callback) {
		try {
			// Display a visualizer interface to provide some sense of feedback
			// to the user (since they're looking at a black screen)
			visualizer = new AudioVisualizer(ActivityRegistry.getCurrentInstance());
			((FrameLayout)getParent()).addView(visualizer);
			availableCameras[activeCamera].setAudioVisualizer(visualizer);
			
			// Begin recording audio
			availableCameras[activeCamera].recordAudio(new RecordAudioCallback() {
			    
			    @Override
                public final void audioRecorded(CapturedMedia audioItem) {
                    callback.audioRecorded(audioItem);
                    // Restart the preview in case it stopped after recording
                    availableCameras[activeCamera].startPreview(getHolder());
                }
            });
			recording = true;
		} catch (Exception e) {
			LOG.error(AndroidCameraPreview.class, "Failed to start recording audio.");
			removeVisualizer();
	        recording = false;
	        return false;
		}
		return true;
	}
	
	/**
	 * The flag is cleared before stopping, so it ends false even when the camera's stopRecording
	 * throws; that exception is only logged.
	 */
	public final void stopRecording() {
	    try {
	        recording = false;
	        availableCameras[activeCamera].stopRecording();
	    } catch (Exception e) {
			LOG.error(AndroidCameraPreview.class, "Failed to stop recording video.");
		}
	}
	
	public final void stopRecordingAudio() {
	    try {
	        // The flag is cleared before stopping, and the visualizer is removed even if the
	        // stop throws.
	        recording = false;
	        availableCameras[activeCamera].stopRecording();
	        ((FrameLayout)getParent()).removeView(visualizer);
	        recording = false;
	    } catch (Exception e) {
			LOG.error(AndroidCameraPreview.class, "Failed to stop recording audio.");
			removeVisualizer();
		}
	}
	
	/**
	 * Does nothing when no visualizer was made or it no longer has a ViewGroup parent.
	 */
	private void removeVisualizer() {
		if (visualizer != null && visualizer.getParent() instanceof ViewGroup) {
			((ViewGroup) visualizer.getParent()).removeView(visualizer);
		}
	}
	
	public final boolean isRecording() {
	    return recording;
	}
}
