package net.dorroria.ccps.media.v2.camera;

import android.view.SurfaceHolder;

import net.dorroria.ccps.media.v2.AudioVisualizer;
import net.dorroria.ccps.media.v2.CapturePhotoCallback;
import net.dorroria.ccps.media.v2.RecordAudioCallback;
import net.dorroria.ccps.media.v2.RecordVideoCallback;

/**
 * Generic camera interface.  Camera controls the capture of photos and videos and other camera actions such as focusing and zooming.
 *
 */
public interface Camera {
  
  void init();
  
  void destroy();
  
  /**
   * Starts the preview on the holder provided.
   */
  void startPreview(SurfaceHolder holder);
  
  /**
   * The photo is delivered through the callback, not returned.
   */
  void takePhoto(CapturePhotoCallback callback);
  
  /**
   * Both recording methods may throw and must be handled by the caller; a recording started here
   * is ended by stopRecording, which can also throw.
   */
  void recordVideo(RecordVideoCallback callback) throws Exception;
  
  void recordAudio(RecordAudioCallback callback) throws Exception;

  /**
   * Stops the recording of video or audio.
   */
  void stopRecording() throws Exception;
  
  /**
   * Focuses the camera at the specified x,y value.
   */
  void focus(float x, float y);
  
  /**
   * Returns whether or not the camera has the capability to zoom in and out.
   */
  boolean isZoomSupported();
  
  /**
   * Zooms the camera in a small amount.
   */
  void zoomIn();
  
  /**
   * Zooms the camera out a small amount.
   */
  void zoomOut();

  /**
   * The visualizer is passed in rather than created by the camera.
   */
  void setAudioVisualizer(AudioVisualizer visualizer);
  
}
