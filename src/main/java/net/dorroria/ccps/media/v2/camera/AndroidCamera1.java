/*
 * Drives one Android legacy camera, chosen by id, for preview, tap-to-focus, zoom, photo capture,
 * and video or audio recording. init opens the camera, a single-thread executor and a Handler, and
 * sets the preview rotation; destroy releases them again. startPreview must run after init and
 * stores the SurfaceHolder that focusing, photo capture and video recording reuse later. Photo
 * bytes are rotated, written with a thumbnail and heading and location metadata on the worker
 * thread while the preview restarts. Starting a recording sets the shared recorder, mode, flag and
 * callback; stopRecording finishes the file, writes a thumbnail, calls the matching callback and,
 * for video, reopens the camera.
 */
package net.dorroria.ccps.media.v2.camera;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.media.v2.AudioVisualizer;
import net.dorroria.ccps.media.v2.CapturePhotoCallback;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.media.v2.HeadingListener;
import net.dorroria.ccps.media.v2.RecordAudioCallback;
import net.dorroria.ccps.media.v2.RecordVideoCallback;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.util.StreamUtils;

public final class AndroidCamera1 extends AbstractAndroidCamera {

   private static final String LOG_TAG = "AndroidCamera1";

   /**
    * Index passed to both Camera.open and Camera.getCameraInfo; it never changes after
    * construction.
    */
   private int cameraId;
   /**
    * Single worker thread, created in init and shut down in destroy, so photo jobs run one at a
    * time in the order they were taken.
    */
   private ExecutorService threadPool;

   /**
    * Tells stopRecording which branch to run; it is set only after the recorder starts
    * successfully.
    */
   private CAMERA_MODE mode = CAMERA_MODE.VIDEO;
   private MediaRecorder recorder;
   private File videoFile, audioFile;
   /**
    * recording is true from a successful start until stopRecording ends; stopping is true only
    * while stopRecording runs, and both record methods refuse to start during that time.
    */
   private boolean recording = false;
   private boolean stopping = false;
   private Handler handler;
   private android.hardware.Camera camera;
   private SurfaceHolder holder;
   /**
    * Heading captured in the shutter callback and copied into locals before the photo job is
    * queued.
    */
   private Float magneticNorth;
   private Float trueNorth;
   private HeadingListener headingListener = new HeadingListener();

   /**
    * Preview rotation in degrees set by init; it is reused to rotate tap areas and as the back
    * camera's video orientation hint.
    */
   private int displayOrientation;

   private RecordVideoCallback videoCallback;
   private RecordAudioCallback audioCallback;

   public AndroidCamera1(final int cameraId) {
      super("Camera1-" + cameraId);
      this.cameraId = cameraId;
   }

   @Override
   public void init() {

      if (camera != null) {
         destroy();
      }

      headingListener.start();
      threadPool = Executors.newFixedThreadPool(1, new ThreadFactory() {
         @Override
         public Thread newThread(final Runnable r) {
            return new Thread(r, "AndroidCamera1-Thread");
         }
      });
      camera = Camera.open(cameraId);
      int rotation = getRotationDegrees();

      // Allow preview to match rotation of device
      final CameraInfo info = new CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
         displayOrientation = (info.orientation + rotation) % 360;
         displayOrientation = (360 - displayOrientation) % 360;
      } else {
         displayOrientation = (info.orientation - rotation + 360) % 360;
      }
      camera.setDisplayOrientation(displayOrientation);

      // new Handler() binds to the calling thread's Looper, so init has to run on a thread that
      // has one, and visualizer updates run there.
      handler = new Handler();
   }

   @Override
   public void setAudioVisualizer(AudioVisualizer v) {
      this.visualizer = v;
   }

   /**
    * Maps the current display's Surface rotation constant to degrees; ROTATION_0 and any other
    * value give 0.
    */
   private static int getRotationDegrees() {
      int rotation = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay().getRotation();
      int degrees = 0;
      switch (rotation) {
         case Surface.ROTATION_90:
            degrees = 90;
            break;
         case Surface.ROTATION_180:
            degrees = 180;
            break;
         case Surface.ROTATION_270:
            degrees = 270;
            break;
      }
      return degrees;
   }

   @Override
   public void destroy() {
      headingListener.stop();
      if (camera != null) {
         try {
            camera.stopPreview();
         } catch (final Exception ignored) {
         }
         camera.release();
         camera = null;
      }
      if (threadPool != null) {
         // shutdown lets queued photo jobs finish but accepts no new ones.
         threadPool.shutdown();
         threadPool = null;
      }
   }

   @Override
   public void startPreview(final SurfaceHolder holder) {
      this.holder = holder;
      try {
         Rect r = holder.getSurfaceFrame();
         int width = r.right - r.left;
         int height = r.bottom - r.top;

         final int orientation = ActivityRegistry.getCurrentInstance().getResources().getConfiguration().orientation;
         // Sizes are matched in landscape terms: a 1080x1920 portrait surface becomes w = 1920, h
         // = 1080.
         final int w = (orientation == Configuration.ORIENTATION_LANDSCAPE ? width : height);
         final int h = (orientation == Configuration.ORIENTATION_LANDSCAPE ? height : width);

         final Camera.Parameters parameters = camera.getParameters();
         // The preview size must be set before startPreview, so these parameters are applied
         // first; focus mode and picture size are set afterwards on freshly read parameters.
         final Camera.Size previewSize = getOptimalSize(parameters.getSupportedPreviewSizes(), w, h, true);
         parameters.setPreviewSize(previewSize.width, previewSize.height);
         camera.setParameters(parameters);

         camera.setPreviewDisplay(holder);
         camera.startPreview();

         Camera.Parameters params = camera.getParameters();

         final List<String> focusModes = params.getSupportedFocusModes();
         if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
         }

         // exact is false here, so the largest acceptable picture size wins rather than the
         // closest one.
         final Camera.Size pictureSize = getOptimalSize(params.getSupportedPictureSizes(), w, h, false);
         params.setPictureSize(pictureSize.width, pictureSize.height);
         camera.setParameters(params);
      } catch (final IOException e) {
         Log.e(LOG_TAG, e.getMessage(), e);
      }
   }

   /**
    * Returns null for a null or empty list. A size is a candidate only if the target is at most
    * 1.5 times larger in each dimension and the width/height ratio is within 0.25 of the target's.
    * With exact, the candidate with the smallest |dw| + |dh| wins; otherwise a later candidate
    * replaces the current one only if it is strictly larger in both dimensions. Example for
    * 1920x1080: 640x480 is dropped (1920/640 = 3), 1440x1080 is dropped (ratio gap 0.44), 1280x720
    * passes with diff 1000, and 1920x1080 passes with diff 0.
    */
   private static Camera.Size getOptimalSize(final List<Camera.Size> sizes,
                                             int w,
                                             int h,
                                             final boolean exact) {

      final double ASPECT_TOLERANCE = 0.25;
      final double maxRatio = 1.5;

      final double targetRatio = (double) w / h;
      if (sizes == null) {
         return null;
      }
      Camera.Size optimalSize = null;
      double minDiff = Double.MAX_VALUE;

      int targetHeight = h;

      // Try to find an size match aspect ratio and size
      for (final Camera.Size size : sizes) {

         // Skip sizes that are too small compared to the target
         if ((1.0d * w) / (1.0d * size.width) > maxRatio) {
            continue;
         }

         if ((1.0d * h) / (1.0d * size.height) > maxRatio) {
            continue;
         }

         final double ratio = (double) size.width / size.height;
         if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
            continue;
         }


         // If we're maintaining exact ratio and size:
         final double currDiff = Math.abs(size.width - w) + Math.abs(size.height - h);
         if (optimalSize == null) {
            optimalSize = size;
            minDiff = currDiff;
         } else if (exact) {
            if (currDiff < minDiff) {
               optimalSize = size;
               minDiff = currDiff;
            }
            // Or if we want the largest aspect ratio we can find:
         } else {
            if (size.width > optimalSize.width && size.height > optimalSize.height) {
               optimalSize = size;
            }
         }
      }

      // Cannot find the one match the aspect ratio, ignore the requirement
      if (optimalSize == null) {
         minDiff = Double.MAX_VALUE;
         for (final Camera.Size size : sizes) {
            final double currDiff = Math.abs(size.height - targetHeight) + Math.abs(size.width - w);
            if (currDiff < minDiff) {
               optimalSize = size;
               minDiff = currDiff;
            }
         }
      }
      return optimalSize;
   }

   @Override
   public void focus(final float x, final float y) {
      if (camera != null) {

         Camera.Parameters parameters = camera.getParameters();
         if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            camera.cancelAutoFocus();

            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            if (parameters.getMaxNumFocusAreas() > 0) {
               final Rect c_rect = calculateTapArea(x, y, 1f);
               parameters.setFocusAreas(Arrays.asList(new Camera.Area(c_rect, 1000)));
            }

            if (parameters.getMaxNumMeteringAreas() > 0) {
               final Rect c_rect = calculateTapArea(x, y, 1.5f);
               parameters.setMeteringAreas(Arrays.asList(new Camera.Area(c_rect, 1000)));
            }

            camera.setParameters(parameters);
            camera.autoFocus(null);
         }
      }
   }

   /**
    * Driver focus coordinates run from -1000 to 1000 across the sensor. The matrix built here maps
    * those coordinates to the view and is then inverted to map view pixels back. Example: a
    * 1080x1920 surface with coefficient 1 gives a 270 px square. A center tap spans
    * (405,825)-(675,1095), which becomes about (-250,-141)-(250,141) after translate and scale,
    * and (-141,-250)-(141,250) after undoing a 90-degree rotation.
    */
   private Rect calculateTapArea(final float x, final float y, final float coefficient) {
      Rect r = holder.getSurfaceFrame();
      final int rW = r.right - r.left;
      final int rH = r.bottom - r.top;


      // The integer division happens before the coefficient is applied, so for a shorter side of
      // 1080, 1080 / 4 = 270 and then 270 * 1.5 = 405.
      final int areaSize = (int) (Math.min(rW, rH) / 4 * coefficient);
      final int left = clamp((int) x - areaSize / 2, rW - areaSize);
      final int top = clamp((int) y - areaSize / 2, rH - areaSize);

      RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
      Matrix matrix = new Matrix();
      matrix.postRotate(displayOrientation);
      matrix.postScale(rW / 2000f, rH / 2000f);
      matrix.postTranslate(rW / 2f, rH / 2f);
      matrix.invert(matrix);
      matrix.mapRect(rectF);

      return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
   }

   /**
    * The upper bound is checked first, so when max is below zero the result is max rather than 0.
    */
   private static int clamp(int x, final int max) {
      if (x > max) {
         return max;
      }
      if (x < 0) {
         return 0;
      }
      return x;
   }

   /**
    * Reads static camera info on each call, so it works without an open camera.
    */
   public boolean isFrontFacing() {
      CameraInfo info = new CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      return info.facing == CameraInfo.CAMERA_FACING_FRONT;
   }


   @Override
   public boolean isZoomSupported() {
      return camera.getParameters().isZoomSupported();
   }

   @Override
   public void zoomIn() {
      // Zoom values are indices into the driver's zoom steps; each call moves one step, capped at
      // getMaxZoom here and at 0 in zoomOut.
      if (camera != null) {
         Camera.Parameters parameters = camera.getParameters();
         int current = parameters.getZoom();
         int next = Math.min(current + 1, parameters.getMaxZoom());
         parameters.setZoom(next);
         camera.setParameters(parameters);
      }
   }

   @Override
   public void zoomOut() {
      if (camera != null) {
         Camera.Parameters parameters = camera.getParameters();
         int current = parameters.getZoom();
         int next = Math.max(current - 1, 0);
         parameters.setZoom(next);
         camera.setParameters(parameters);
      }
   }

   @Override
   public void takePhoto(final CapturePhotoCallback callback) {
      camera.takePicture(new Camera.ShutterCallback() {
         @Override
         public void onShutter() {
            magneticNorth = headingListener.getMagneticNorth();
            trueNorth = headingListener.getTrueNorth();
            callback.onShutter();
         }
      }, null, new Camera.PictureCallback() {
         @Override
         public void onPictureTaken(final byte[] data, final Camera camera) {

            // Location and heading are read on the callback thread and held in finals, so a later
            // shutter cannot change the values used for this photo.
            final Location location = Locator.getInstance().getBestKnownLocation();
            final Float shutterMagneticNorth = magneticNorth;
            final Float shutterTrueNorth = trueNorth;

            // Offload the compressing of the image to a different thread and
            // start the preview.

            threadPool.execute(new Runnable() {
               @Override
               public void run() {
                  Bitmap picture = GraphicsFactory.decodeBytes(data);
                  Float magneticNorth = shutterMagneticNorth;
                  Float trueNorth = shutterTrueNorth;

                  // The camera just gives back an image bitmap without its orientation,
                  // so rotate it based on the device's current rotation.
                  android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                  android.hardware.Camera.getCameraInfo(cameraId, info);
                  int rotation = getRotationDegrees();
                  // Rounds to the nearest multiple of 90. Example: a back camera with orientation
                  // 90 and rotation 0 gives (90 + 360 - 0) % 360 = 90, so the bitmap is turned 90
                  // degrees; a front camera with orientation 270 at rotation 90 gives 0 and is
                  // left as is.
                  int orientation = ((rotation + 45) / 90 * 90);
                  if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                     orientation = (info.orientation + 360 + orientation) % 360;
                  } else {
                     orientation = (info.orientation + 360 - orientation) % 360;
                  }

                  if (orientation != 0) {
                     Matrix m = new Matrix();
                     m.postRotate(orientation);
                     // The decoded Bitmap is cast to AndroidBitmap to reach the platform bitmap
                     // that createBitmap rotates.
                     android.graphics.Bitmap bitmap = ((AndroidBitmap) picture).getInnerBitmap();
                     android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            picture.getWidth(),
                            picture.getHeight(),
                            m,
                            true);

                     // Save a reference to the new bitmap, and release
                     // the memory associated with the old bitmap.
                     picture.recycle();
                     picture = new AndroidBitmap(rotated);
                  }

                  // Full image is written as JPEG quality 80; if writing it or the thumbnail
                  // fails, the job ends after logging and the callback is not called.
                  final File mediaFile = createTempMediaFile("jpg");
                  OutputStream out = null;
                  try {
                     out = new BufferedOutputStream(new FileOutputStream(mediaFile));
                     picture.compress(Bitmap.Format.JPEG, 80, out);
                  } catch (final Exception e) {
                     Log.e(LOG_TAG, e.getMessage(), e);
                     return;
                  } finally {
                     StreamUtils.closeOutputStream(out);
                  }

                  // Thumbnail fits within 384x384 with the aspect ratio kept.
                  final Bitmap thumb = Image.scaleBitmapMaintainAspectRatio(picture, 384, 384);
                  final File thumbnailMediaFile = createTempMediaFile("jpg");
                  try {
                     out = new BufferedOutputStream(new FileOutputStream(thumbnailMediaFile));
                     thumb.compress(Bitmap.Format.JPEG, 80, out);
                  } catch (final Exception e) {
                     Log.e(LOG_TAG, e.getMessage(), e);
                     return;
                  } finally {
                     StreamUtils.closeOutputStream(out);
                  }

                  // Create the capture object so that we can attach all the meta data to it.
                  final int width = picture.getWidth();
                  final int height = picture.getHeight();
                  final CapturedMedia capturedMedia = new CapturedMedia(mediaFile, thumbnailMediaFile,
                          "image/jpeg", width, height);
                  // Keeps the camera's unrotated JPEG bytes, which are passed on to the GPS
                  // metadata step.
                  capturedMedia.original = data;
                  picture.recycle();
                  thumb.recycle();

                  // Add the Metadata
                  if (magneticNorth != null || trueNorth != null) {
                     // A front camera faces the opposite way, so headings are turned 180 degrees:
                     // 350 becomes (180 + 350) % 360 = 170.
                     if (isFrontFacing()) {
                        if (magneticNorth != null) {
                           magneticNorth = (180 + magneticNorth) % 360;
                        }
                        if (trueNorth != null) {
                           trueNorth = (180 + trueNorth) % 360;
                        }
                     }

                     capturedMedia.metadata.magneticNorth = magneticNorth;
                     capturedMedia.metadata.trueNorth = trueNorth;
                  }

                  if (location != null) {
                     if (trueNorth != null) {
                        location.setTrueNorthBearing(trueNorth);
                     }

                     // EPSG:4326 points take longitude first, then latitude.
                     capturedMedia.metadata.setLocation(new Point(
                             SRS.EPSG4326,
                             location.getLongitude(), location.getLatitude()));

                     // Save the GPS metadata as well.
                     MetadataProviderFactory.createImageMetadataProvider(capturedMedia.getMediaFile())
                             .addGPSMetadata(location, capturedMedia.original, width, height, 0);
                  }

                  // The callback runs on the worker thread, not on the thread that requested the
                  // photo.
                  callback.photoCaptured(capturedMedia);
               }
            });

            // The legacy camera stops its preview after takePicture, so it is restarted here while
            // the photo job runs.
            startPreview(holder);
         }
      });
   }

   @Override
   public void recordVideo(final RecordVideoCallback callback) throws Exception {

      if (stopping) {
         throw new Exception("Recorder is busy");
      }
      recorder = new MediaRecorder();

      // Pick a supported video size close to the preview size.
      android.hardware.Camera.Parameters parameters = camera.getParameters();
      final Camera.Size previewSize = parameters.getPreviewSize();
      final List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
      final Camera.Size videoSize = videoSizes != null
              ? getOptimalSize(videoSizes, previewSize.width, previewSize.height, false)
              : previewSize;
      // The camera must be unlocked before MediaRecorder can use it; the failure path below locks
      // it again.
      camera.unlock();

      // Sources are set before setProfile, which requires them, and setVideoSize comes after it so
      // the chosen size overrides the profile's own.
      recorder.setCamera(camera);
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

      CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
      profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
      profile.videoCodec = MediaRecorder.VideoEncoder.H264;
      profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
      recorder.setProfile(profile);

      recorder.setVideoSize(videoSize.width, videoSize.height);

      // The orientation hint uses the same angle as the photo rotation, so playback is rotated to match.
      final CameraInfo info = new CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      // Example: a front camera with orientation 270 at rotation 0 gets hint 270; a back camera
      // uses displayOrientation, which is 90 for orientation 90 at rotation 0.
      recorder.setOrientationHint(info.facing == CameraInfo.CAMERA_FACING_FRONT
              ? (info.orientation + getRotationDegrees()) % 360 : displayOrientation);

      recorder.setPreviewDisplay(holder.getSurface());

      videoFile = createTempMediaFile("3gp");
      recorder.setOutputFile(videoFile.getAbsolutePath());

      // The callback is stored before prepare; if prepare or start throws, the recorder is
      // released, the camera relocked, and recording stays false.
      videoCallback = callback;
      try {
         recorder.prepare();
         recorder.start();
         mode = CAMERA_MODE.VIDEO;
         recording = true;

      } catch (final Exception e) {
         Log.e(LOG_TAG, e.getMessage(), e);
         recorder.release();
         camera.lock();
         throw e;
      }

   }

   @Override
   public void recordAudio(final RecordAudioCallback callback) throws Exception {

      if (stopping) {
         throw new Exception("Recorder is busy");
      }
      recorder = new MediaRecorder();

      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
      audioFile = createTempMediaFile("3gp");
      recorder.setOutputFile(audioFile.getAbsolutePath());

      audioCallback = callback;

      try {
         recorder.prepare();
         recorder.start();
         mode = CAMERA_MODE.AUDIO;
         recording = true;
         handler.post(updateVisualizer);

      } catch (final Exception e) {
         Log.e(LOG_TAG, e.getMessage(), e);
         recorder.release();
         throw e;
      }
   }

   private enum CAMERA_MODE {
      VIDEO, AUDIO
   }

   /**
    * Re-posts itself every 40 ms while recording and a visualizer is set; once recording turns
    * false or the visualizer is cleared, it stops rescheduling.
    */
   Runnable updateVisualizer = new Runnable() {
      @Override
      public void run() {
         if (recording && visualizer != null) {

            int amplitude = recorder.getMaxAmplitude();
            visualizer.addAmplitude(amplitude);
            visualizer.invalidate();

            handler.postDelayed(this, 40); //for 40 ms refresh rate - 25 fps
         }
      }
   };

   @Override
   public void stopRecording() throws Exception {

      // Nothing to stop if we aren't recording.
      if (!recording) {
         return;
      }
      stopping = true;

      Bitmap videoThumb = null;
      Bitmap videoThumbScaled = null;
      File thumbnailFile = null;

      try {
         // The recorder is released before any thumbnail work, so a later failure leaves no
         // recorder open.
         recorder.stop();
         recorder.release();

         if (mode == CAMERA_MODE.VIDEO) {

            // Video thumbnail is taken from the saved file, scaled to fit 384x384 and written as
            // JPEG quality 80.
            final android.graphics.Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                    android.provider.MediaStore.Video.Thumbnails.MINI_KIND);

            videoThumb = new AndroidBitmap(bitmap);
            videoThumbScaled = Image.scaleBitmapMaintainAspectRatio(videoThumb, 384, 384);
            thumbnailFile = createTempMediaFile("jpg");
            BufferedOutputStream thumbOut = null;
            try {
               thumbOut = new BufferedOutputStream(new FileOutputStream(thumbnailFile));
               videoThumbScaled.compress(Bitmap.Format.JPEG, 80, thumbOut);
            } catch (final Exception ee) {
               Log.e(LOG_TAG, ee.getMessage(), ee);
               throw ee;
            } finally {
               StreamUtils.closeOutputStream(thumbOut);
            }
         } else if (mode == CAMERA_MODE.AUDIO) {
            // Clearing the visualizer stops the polling loop; the audio thumbnail is a bundled
            // image written as PNG.
            visualizer = null;
            final Bitmap b = GraphicsFactory.loadBitmapFromResource("audio.png", true);
            thumbnailFile = createTempMediaFile("png");
            FileOutputStream out = null;
            try {
               out = new FileOutputStream(thumbnailFile);
               b.compress(Bitmap.Format.PNG, 100, out);
            } catch (final IOException e) {
               throw e;
            } finally {
               if (out != null) {
                  out.close();
               }
            }

            final CapturedMedia capturedMedia = new CapturedMedia(audioFile, thumbnailFile, "audio/3gp");
            audioCallback.audioRecorded(capturedMedia);
            return;
         }

         // The original bitmap is passed to the scaling call and the scaled copy has already been
         // written, so both can be freed here.
         videoThumb.recycle();
         videoThumbScaled.recycle();

         final CapturedMedia capturedMedia = new CapturedMedia(videoFile, thumbnailFile, "video/mp4");
         videoCallback.videoRecorded(capturedMedia);

         // Reopen the camera and restart the preview.
         destroy();
         init();
         startPreview(holder);

      } catch (final Throwable t) {
         Log.w(LOG_TAG, t.getMessage(), t);

         // Release the camera and reopen it after a failed recording.
         if (mode == CAMERA_MODE.VIDEO) {
            destroy();
            init();
            startPreview(holder);
         } else if (mode == CAMERA_MODE.AUDIO) {
            visualizer = null;
         }
         throw t instanceof Exception ? (Exception) t : new Exception(t);
      } finally {
         recording = false;
         stopping = false;
      }
   }

}
