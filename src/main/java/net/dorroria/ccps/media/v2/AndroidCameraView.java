/*
 * Builds a full-screen media capture screen over the current activity: a camera preview beside a
 * strip of capture buttons, a top bar with cancel and done, a thumbnail panel showing the newest
 * item with a count, and an optional camera-switch button. Photo, video, audio and gallery actions
 * all append to the shared mediaItems list, and refreshMediaItemPanel redraws the panel and shows
 * or hides done from that list. Recording greys out and disables the other controls, locks
 * orientation and runs a timer until the same button is tapped again. Done copies gallery picks on
 * a worker thread and hands the list to the callback; cancel hands null. initView must run before
 * the buttons or panel are used, and destroyView unregisters the receiver the constructor
 * registers.
 */
package net.dorroria.ccps.media.v2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.media.v2.CaptureMediaSession.CaptureType;
import net.dorroria.ccps.media.v2.MediaGridViewDialog.Mode;
import net.dorroria.ccps.media.v2.camera.AbstractAndroidCamera;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.StreamUtils;

public final class AndroidCameraView extends RelativeLayout {

  /**
   * Length of the button strip across the short axis: its width in landscape and its height in
   * portrait, both 100 dp converted to pixels once at class load. getCameraFrame subtracts it so
   * the preview and the strip together fill the screen.
   */
  private static final int    PANEL_SIZE_LANDSCAPE = GraphicsFactory.convertDipsToPixels(100);
  private static final int    PANEL_SIZE_PORTRAIT  = GraphicsFactory.convertDipsToPixels(100);
  /**
   * Visible display frame of the decor view, read the first time getCameraFrame runs; only its top
   * is used, as the height taken by window decorations. It is only filled while null, so later
   * calls, including ones after rotation, reuse the first reading.
   */
  private Rect                windowDecorRect      = null;
  ImageButton                 cancelButton;
  ImageButton                 doneButton;
  /**
   * Captured and selected media in the order added. The panel thumbnail shows the last element,
   * and the done handler replaces this list with a processed copy before passing it to the
   * callback.
   */
  protected LinkedList<CapturedMedia> mediaItems = new LinkedList<CapturedMedia>();
  private LinearLayout        mediaItemLayout;
  MediaGridViewDialog         galleryDlg;
  private boolean             isRegistered         = false;
  CameraViewCallback          callback;
  /**
   * Set while the gallery is loading or open so repeated taps on the gallery button do not start a
   * second load; the empty-result path and the dialog's dismiss listener clear it.
   */
  boolean                     galleryShown         = false;
  TextView                    videoLabel;
  ImageButton                 recordVideoButton    = null;
  ImageButton                 recordAudioButton    = null;
  AndroidCameraPreview        cameraPreview;
  ImageButton                 switchButton         = null;
  /**
   * Decides which of the four capture buttons initView places in the strip; a type missing from
   * the set leaves its button built but never shown.
   */
  private Set<CaptureType>    captureTypes;
  RecordIndicator             recordIndicator;
  private BroadcastReceiver   screenReceiver;

  /**
   * Returns the preview area as a rectangle at the origin: the display size, minus the decor top
   * from the height, minus the strip from the width in landscape or from the height in portrait.
   * Example: a 1080 by 1920 portrait display with a 63 px decor top and a strip that converts to
   * 300 px gives 1080 by 1557.
   */
  private Rect getCameraFrame() {
    int orientation = ActivityRegistry.getCurrentInstance().getResources().getConfiguration().orientation;
    Point sz = new Point();
    ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay().getSize(sz);
    int width = sz.x;
    int height = sz.y;
    // Determine size of window decorations
    if (windowDecorRect == null) {
      windowDecorRect = new Rect();
      ActivityRegistry.getCurrentInstance().getWindow().getDecorView().getWindowVisibleDisplayFrame(windowDecorRect);
    }
    // Only the top inset is removed; side and bottom insets are not subtracted here.
    height -= windowDecorRect.top;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      width -= AndroidCameraView.PANEL_SIZE_LANDSCAPE;
    } else {
      height -= AndroidCameraView.PANEL_SIZE_PORTRAIT;
    }
    return new Rect(0, 0, width, height);
  }

  /**
   * Creates the preview and recording indicator and registers the screen receiver with the current
   * activity, but builds no layout; initView does that. The callback may be null, in which case
   * done and cancel finish without notifying anyone.
   */
  public AndroidCameraView(Set<CaptureType> captureTypes, CameraViewCallback callback) {
    super(ActivityRegistry.getCurrentInstance());
    this.captureTypes = captureTypes;
    this.callback = callback;
    this.cameraPreview = new AndroidCameraPreview();
    this.recordIndicator = new RecordIndicator();
    // Keeps the display on while this view is attached and visible.
    setKeepScreenOn(true);
    screenReceiver = new BroadcastReceiver() {

      @Override
      public final void onReceive(Context context, Intent intent) {
        // On screen-off during a recording, stops it by simulating a tap on the active record
        // button. Starting audio disables the video button while starting video leaves it enabled,
        // so an enabled video button means video is recording and a disabled one means audio is.
        // The null check covers the time before initView has built the buttons.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
          if (recordVideoButton != null && cameraPreview.isRecording()) {
            if (recordVideoButton.isEnabled()) {
              recordVideoButton.callOnClick();
            } else if (recordAudioButton != null) {
              recordAudioButton.callOnClick();
            }
          }
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
          // After unlock, the active camera is destroyed and then initialized again, in that
          // order, so the preview restarts from a fresh camera.
          cameraPreview.destroyActiveCamera();
          cameraPreview.initializeActiveCamera();
        }
      }
    };
    final IntentFilter screenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    final IntentFilter userPresent = new IntentFilter(Intent.ACTION_USER_PRESENT);
    // The same receiver is registered once per action; a single unregisterReceiver call in
    // destroyView removes both filters.
    ActivityRegistry.getCurrentInstance().registerReceiver(screenReceiver, screenOff);
    ActivityRegistry.getCurrentInstance().registerReceiver(screenReceiver, userPresent);
    // Lets destroyView unregister exactly once.
    isRegistered = true;
  }

  /**
   * Rebuilds the whole view tree from scratch, so calling it again re-lays out for the current
   * orientation. The buttons are new objects on each call, while mediaItems, the preview and the
   * indicator persist across rebuilds.
   */
  protected final void initView() {
    this.removeAllViews();
    // A view can have only one parent, so the preview reused across rebuilds is detached from its
    // old frame first; adding it to the new frame would otherwise throw.
    if (cameraPreview.getParent() != null) {
      ViewGroup parent = (ViewGroup) cameraPreview.getParent();
      parent.removeView(cameraPreview);
    }
    LinearLayout mainCameraLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
    boolean isLandscape = ActivityRegistry.getCurrentInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    Rect cameraFrame = getCameraFrame();
    int width = cameraFrame.right;
    int height = cameraFrame.bottom;
    if (isLandscape) {
      mainCameraLayout.setOrientation(LinearLayout.HORIZONTAL);
    } else {
      mainCameraLayout.setOrientation(LinearLayout.VERTICAL);
    }
    FrameLayout previewFrame = new FrameLayout(ActivityRegistry.getCurrentInstance());
    previewFrame.addView(cameraPreview);
    // The preview frame is sized exactly to getCameraFrame, leaving the remaining 100 dp along one
    // axis for the button strip added below.
    mainCameraLayout.addView(previewFrame, width, height);
    LinearLayout buttonView = new LinearLayout(ActivityRegistry.getCurrentInstance());
    buttonView.setOrientation(isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    final ImageButton takePhotoButton = new ImageButton(ActivityRegistry.getCurrentInstance());
    takePhotoButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_take_photo.png", false)).getInnerBitmap());
    takePhotoButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View v) {
        // Disabled until photoCaptured so a second tap cannot start another capture while one is
        // pending. The item is added on the callback's own thread, while the panel refresh and
        // re-enable are posted to the UI thread.
        takePhotoButton.setEnabled(false);
        cameraPreview.takePhoto(new CapturePhotoCallback() {

          @Override
          public final void onShutter() {
          }

          @Override
          public final void photoCaptured(final CapturedMedia photoItem) {
            mediaItems.add(photoItem);
            ThreadDispatcher.runOnUiThread(new Runnable() {
              @Override
              public final void run() {
                refreshMediaItemPanel();
                takePhotoButton.setEnabled(true);
              }
            });
          }
        });
      }
    });
    // recordVideoButton and recordAudioButton are kept in fields so the screen receiver can reach
    // them; the audio button is also held in a final local so the listeners below capture the
    // instance from this build.
    recordVideoButton = new ImageButton(ActivityRegistry.getCurrentInstance());
    recordVideoButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_record_video.png", false)).getInnerBitmap());
    final ImageButton galleryButton = new ImageButton(ActivityRegistry.getCurrentInstance());
    galleryButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_gallery.png", false)).getInnerBitmap());
    final ImageButton recordAudioButton = new ImageButton(ActivityRegistry.getCurrentInstance());
    this.recordAudioButton = recordAudioButton;
    recordAudioButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_record_audio.png", false)).getInnerBitmap());
    galleryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // The MediaStore query runs on a background thread behind a screen mask, and the finally
        // unmasks whether items were found, none were, or the query threw.
        if (galleryShown == false) {
          galleryShown = true;
          Display.maskScreen("Loading Gallery...");
          new Thread() {
            public void run() {
              try {
                final List<? extends CapturedMedia> galleryItems = getAvailableGalleryItems();
                // With nothing to show, the flag is cleared so the button works again and the user
                // is told; returning here still runs the finally.
                if (galleryItems == null || galleryItems.isEmpty()) {
                  galleryShown = false;
                  Display.showCustomAlert("No Items Available", "There are no gallery items available.", "Ok");
                  return;
                }
                ThreadDispatcher.runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    // The dialog gets its own copy of the results in SELECT mode; on dismiss, any
                    // selected items are appended to mediaItems and the panel is redrawn.
                    galleryDlg = new MediaGridViewDialog(new ArrayList<CapturedMedia>(galleryItems), Mode.SELECT);
                    galleryDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                      @Override
                      public final void onDismiss(DialogInterface dialog) {
                        galleryShown = false;
                        Collection<CapturedMedia> selectedItems = galleryDlg.getSelectedMediaItems();
                        if (selectedItems != null && selectedItems.isEmpty() == false) {
                          mediaItems.addAll(selectedItems);
                          refreshMediaItemPanel();
                        }
                        // Nulled so the done and cancel handlers, which dismiss galleryDlg only
                        // when it is non-null, skip a dialog that is already closed.
                        galleryDlg = null;
                      }
                    });
                    galleryDlg.show();
                  }
                });
              } finally {
                Display.unmaskScreen();
              }
            };
          }.start();
        }
      }
    });
    recordVideoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // When idle, starts video; recordVideo returns whether recording began, and only then are
        // the other controls greyed and disabled, orientation locked, the icon swapped to a stop
        // image, the label changed and the timer shown. When recording, the same tap undoes each
        // of those steps and stops the recording.
        if (cameraPreview.isRecording() == false) {
          boolean recordSuccess = cameraPreview.recordVideo(new RecordVideoCallback() {
            @Override
            public final void videoRecorded(CapturedMedia videoItem) {
              // Adds the item and refreshes the panel directly, without the UI-thread post used in
              // the photo path.
              mediaItems.add(videoItem);
              refreshMediaItemPanel();
            }
          });
          if (recordSuccess == true) {
            EnvironmentFactory.lockScreenOrientation();
            takePhotoButton.setEnabled(false);
            recordAudioButton.setEnabled(false);
            // A LightingColorFilter multiplying by rgb(100,100,100) with no additive color scales
            // each channel by 100/255, so white 255 becomes 100; this is the greyed look used for
            // disabled controls.
            takePhotoButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            recordAudioButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            doneButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            doneButton.setEnabled(false);
            cancelButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            cancelButton.setEnabled(false);
            galleryButton.setEnabled(false);
            galleryButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            recordVideoButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_cancel_gray.png", false)).getInnerBitmap());
            videoLabel.setText("Stop Recording");
            recordIndicator.showTimer();
            // The switch button is removed while recording so the camera cannot be changed
            // mid-recording; it is recreated on stop when the device has more than one camera.
            removeView(switchButton);
            switchButton = null;
          }
        } else {
          doneButton.clearColorFilter();
          doneButton.setEnabled(true);
          cancelButton.clearColorFilter();
          cancelButton.setEnabled(true);
          EnvironmentFactory.unlockScreenOrientation();
          cameraPreview.stopRecording();
          recordIndicator.hideTimer();
          takePhotoButton.clearColorFilter();
          recordAudioButton.clearColorFilter();
          takePhotoButton.setEnabled(true);
          recordAudioButton.setEnabled(true);
          galleryButton.clearColorFilter();
          galleryButton.setEnabled(true);
          recordVideoButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_record_video.png", false)).getInnerBitmap());
          videoLabel.setText("Record Video");
          // Add switch camera button if needed
          if (cameraPreview.getCameraCount() > 1) {
            addSwitchCameraButton();
          }
        }
      }
    });
    recordAudioButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View v) {
        // Mirrors the video toggle, but disables the video button instead, stops through
        // stopRecordingAudio, and leaves the label and the switch button unchanged.
        if (cameraPreview.isRecording() == false) {
          boolean recordSuccess = cameraPreview.recordAudio(new RecordAudioCallback() {

            @Override
            public final void audioRecorded(CapturedMedia audioItem) {
              mediaItems.add(audioItem);
              refreshMediaItemPanel();
            }

          });
          if (recordSuccess == true) {
            EnvironmentFactory.lockScreenOrientation();
            takePhotoButton.setEnabled(false);
            recordVideoButton.setEnabled(false);
            takePhotoButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            recordVideoButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            doneButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            doneButton.setEnabled(false);
            cancelButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            cancelButton.setEnabled(false);
            galleryButton.setEnabled(false);
            galleryButton.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            recordAudioButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_cancel_gray.png", false)).getInnerBitmap());
            recordIndicator.showTimer();
          }
        } else {
          doneButton.clearColorFilter();
          doneButton.setEnabled(true);
          cancelButton.clearColorFilter();
          cancelButton.setEnabled(true);
          EnvironmentFactory.unlockScreenOrientation();
          cameraPreview.stopRecordingAudio();
          recordIndicator.hideTimer();
          takePhotoButton.clearColorFilter();
          takePhotoButton.setEnabled(true);
          recordVideoButton.clearColorFilter();
          recordVideoButton.setEnabled(true);
          galleryButton.clearColorFilter();
          galleryButton.setEnabled(true);
          recordAudioButton.setImageBitmap(((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_record_audio.png", false)).getInnerBitmap());
        }
      }
    });
    // Add buttons based on provided capture options
    if (isLandscape) {
      // Button order is reversed between orientations: landscape lists video first down the side
      // strip, portrait lists gallery first across the bottom. videoLabel is assigned only when
      // VIDEO is requested.
      if (captureTypes.contains(CaptureType.VIDEO)) {
        videoLabel = addButton(buttonView, recordVideoButton, "Record Video", isLandscape);
      }
      if (captureTypes.contains(CaptureType.PHOTO)) {
        addButton(buttonView, takePhotoButton, "Take Photo", isLandscape);
      }
      if (captureTypes.contains(CaptureType.AUDIO)) {
        addButton(buttonView, recordAudioButton, "Record Audio", isLandscape);
      }
      if (captureTypes.contains(CaptureType.GALLERY)) {
        addButton(buttonView, galleryButton, "Gallery", isLandscape);
      }
    } else {
      if (captureTypes.contains(CaptureType.GALLERY)) {
        addButton(buttonView, galleryButton, "Gallery", isLandscape);
      }
      if (captureTypes.contains(CaptureType.AUDIO)) {
        addButton(buttonView, recordAudioButton, "Record Audio", isLandscape);
      }
      if (captureTypes.contains(CaptureType.PHOTO)) {
        addButton(buttonView, takePhotoButton, "Take Photo", isLandscape);
      }
      if (captureTypes.contains(CaptureType.VIDEO)) {
        videoLabel = addButton(buttonView, recordVideoButton, "Record Video", isLandscape);
      }
    }
    if (isLandscape) {
      // The strip is 100 dp wide in landscape and 100 dp tall in portrait, matching what
      // getCameraFrame subtracted from the preview.
      mainCameraLayout.addView(buttonView, AndroidCameraView.PANEL_SIZE_LANDSCAPE,
          LinearLayout.LayoutParams.MATCH_PARENT);
    } else {
      mainCameraLayout.addView(buttonView,
          LinearLayout.LayoutParams.MATCH_PARENT, AndroidCameraView.PANEL_SIZE_PORTRAIT);
    }
    RelativeLayout.LayoutParams mainCameraLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    // The main layout fills this view; the top bar, side bar, indicator and switch button added
    // later draw over it because RelativeLayout stacks later children on top.
    mainCameraLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.addView(mainCameraLayout, mainCameraLayoutParams);
    LinearLayout topBar = new LinearLayout(ActivityRegistry.getCurrentInstance());
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    // A zero-size view with weight 1 takes all spare width, pushing cancel and done to the right
    // end of the top bar.
    LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 0);
    spacerParams.weight = 1;
    topBar.addView(new LinearLayout(ActivityRegistry.getCurrentInstance()), spacerParams);
    cancelButton = new ImageButton(ActivityRegistry.getCurrentInstance());
    Bitmap b = ((AndroidBitmap)GraphicsFactory
        .loadBitmapFromResource("camera_cancel_red.png", false)).getInnerBitmap();
    cancelButton.setImageBitmap(b);
    cancelButton.setScaleType(ScaleType.FIT_CENTER);
    cancelButton.setAdjustViewBounds(true);
    cancelButton.setPadding(10, 10, 10, 10);
    cancelButton.setBackgroundColor(Color.TRANSPARENT);
    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View v) {
        cancelPressed();
      }

    });
    LinearLayout.LayoutParams doneButtonParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    doneButtonParams.rightMargin = GraphicsFactory.convertDipsToPixels(16);
    doneButtonParams.topMargin = GraphicsFactory.convertDipsToPixels(16);
    // Both top-bar buttons are 48 dp wide with height scaled by the bitmap's aspect ratio; for
    // example 144 px wide with a 120 by 100 image gives 100 * 144 / 120 = 120 px. The same params
    // object is reused for done, whose height is recomputed from its own bitmap below.
    doneButtonParams.width = GraphicsFactory.convertDipsToPixels(48);
    doneButtonParams.height = (int) ((1.0 * b.getHeight()) * (((1.0 * doneButtonParams.width) / (1.0 * b
        .getWidth()))));
    addButtonPressedFilter(cancelButton);
    topBar.addView(cancelButton, doneButtonParams);
    doneButton = new ImageButton(ActivityRegistry.getCurrentInstance());
    b = ((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_done_green.png", false)).getInnerBitmap();
    doneButton.setImageBitmap(b);
    doneButton.setScaleType(ScaleType.FIT_CENTER);
    doneButton.setAdjustViewBounds(true);
    doneButton.setPadding(10, 10, 10, 10);
    doneButton.setBackgroundColor(Color.TRANSPARENT);
    // Done starts hidden; refreshMediaItemPanel shows it once mediaItems is non-empty.
    setDoneButtonEnabled(false);
    doneButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View v) {
        // Ignored while recording. Otherwise closes an open gallery dialog, disables itself
        // against double taps, and does the file work on a background thread behind a mask.
        if (cameraPreview.isRecording() == false) {
          if (galleryShown == true && galleryDlg != null) {
            galleryDlg.dismiss();
          }
          doneButton.setEnabled(false);
          Display.maskScreen("Preparing Media...");
          new Thread() {
            public void run() {
              try {
                LinkedList<CapturedMedia> processedMedia = new LinkedList<CapturedMedia>();
                // The gallery folder under the base media directory is deleted and recreated on
                // each finish, so it holds only the copies made this time.
                File mediaFolder = new File(AbstractAndroidCamera.getBaseMediaDir(),
                    "Gallery");
                if (mediaFolder.isDirectory()) {
                  FileManager.deleteRecursive(mediaFolder);
                }
                mediaFolder.mkdirs();
                // Each gallery pick is copied under a random UUID prefix so files with the same
                // name do not collide, and its thumbnail is written as JPEG at quality 80 to a
                // separate UUID-named file. A failed thumbnail write is logged and the item is
                // still added with that file; captured items pass through unchanged.
                for (CapturedMedia item : mediaItems) {
                  if (item instanceof GalleryMedia) {
                    File mediaFile = new File(mediaFolder, UUID.randomUUID().toString()
                        + "-" + item.getMediaFile().getName());
                    FileManager.copyFile(item.getMediaFile(), mediaFile);
                    File thumbFile = new File(mediaFolder, UUID.randomUUID().toString()
                        + ".jpg");
                    OutputStream stream = null;
                    try {
                      stream = new BufferedOutputStream(new FileOutputStream(thumbFile));
                      item.getThumbnailBitmap().compress(net.dorroria.ccps.graphics.Bitmap.Format.JPEG, 80, stream);
                    } catch (Exception ex) {
                      Log.e("AndroidCameraView", ex.getMessage(), ex);
                    } finally {
                      StreamUtils.closeOutputStream(stream);
                    }
                    processedMedia.add(new GalleryMedia(mediaFile, thumbFile, item
                        .getMimeType(), ((GalleryMedia) item).getImageId(), new Date()));
                  } else {
                    processedMedia.add(item);
                  }
                }
                // mediaItems now holds the copies, so the callback receives paths inside the
                // gallery folder rather than the original gallery files.
                mediaItems = processedMedia;
              } finally {
                // Posted from finally so the mask is lifted and the callback fires on the UI
                // thread even if copying throws; in that case mediaItems is still the unprocessed
                // list.
                ThreadDispatcher.runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                    Display.unmaskScreen();
                    if (callback != null) {
                      callback.finished(mediaItems);
                    }
                  }
                });
              }
            };
          }.start();
        }
      }
    });
    addButtonPressedFilter(doneButton);
    doneButtonParams.height = (int) ((1.0 * b.getHeight()) * (((1.0 * doneButtonParams.width) / (1.0 * b
        .getWidth()))));
    topBar.addView(doneButton, doneButtonParams);
    // The top bar is as wide as the preview, so in landscape its buttons sit over the preview
    // rather than the strip.
    RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(getCameraFrame().right, RelativeLayout.LayoutParams.WRAP_CONTENT);
    this.addView(topBar, topBarParams);
    // A weighted spacer above the thumbnail panel pushes the panel to the bottom-left; in portrait
    // the side bar's height is limited to the preview height so the panel stays above the strip.
    LinearLayout sideBar = new LinearLayout(ActivityRegistry.getCurrentInstance());
    sideBar.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams spacerParams2 = new LinearLayout.LayoutParams(0, 0);
    spacerParams2.weight = 1;
    sideBar.addView(new LinearLayout(ActivityRegistry.getCurrentInstance()), spacerParams2);
    mediaItemLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
    mediaItemLayout.setOrientation(LinearLayout.VERTICAL);
    mediaItemLayout.setVisibility(View.INVISIBLE);
    LinearLayout.LayoutParams mediaItemLayoutParams = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    mediaItemLayoutParams.leftMargin = GraphicsFactory.convertDipsToPixels(16);
    mediaItemLayoutParams.bottomMargin = GraphicsFactory.convertDipsToPixels(16);
    sideBar.addView(mediaItemLayout, mediaItemLayoutParams);
    RelativeLayout.LayoutParams sideBarParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : getCameraFrame().bottom);
    this.addView(sideBar, sideBarParams);
    // Fills the panel from any items kept from an earlier build, and hides done again if there are
    // none.
    this.refreshMediaItemPanel();

    // Check if device has multiple cameras to switch between
    if (cameraPreview.getCameraCount() > 1) {
      addSwitchCameraButton();
    }
  }

  /**
   * Styles a strip button at 64 by 64 dp with a label below, centers the pair in a RelativeLayout
   * wrapper, and adds the wrapper with weight 1 so all added buttons share the strip's length
   * equally. Returns the label so the video caller can later change its text.
   */
  private TextView addButton(LinearLayout parent, ImageButton btn, String title, boolean isLandscape) {
    btn.setBackgroundColor(Color.TRANSPARENT);
    addButtonPressedFilter(btn);
    btn.setScaleType(ScaleType.FIT_CENTER);
    btn.setAdjustViewBounds(true);
    btn.setPadding(0, 0, 0, 0);

    // Create vertical layout to hold button + label
    LinearLayout btnContainer = new LinearLayout(ActivityRegistry.getCurrentInstance());
    btnContainer.setOrientation(LinearLayout.VERTICAL);

    // Add button layout
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    btnParams.gravity = Gravity.CENTER;
    btnParams.width = GraphicsFactory.convertDipsToPixels(64);
    btnParams.height = GraphicsFactory.convertDipsToPixels(64);
    btnParams.leftMargin = 0;
    btnParams.rightMargin = 0;
    btnParams.topMargin = 0;
    btnParams.bottomMargin = 0;
    btnContainer.addView(btn, btnParams);

    // Add label layout
    TextView label = new TextView(ActivityRegistry.getCurrentInstance());
    label.setTextColor(Color.WHITE);
    label.setShadowLayer(10.0f, -2.0f, 2.0f, Color.BLACK);
    label.setText(title);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    labelParams.gravity = Gravity.CENTER;
    btnContainer.addView(label, labelParams);

    // Wrap button in a RelativeLayout to allow for centering inside parent widget
    RelativeLayout btnWrapper = new RelativeLayout(ActivityRegistry.getCurrentInstance());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    btnWrapper.addView(btnContainer, params);

    // Finally add wrapper to parent layout
    LinearLayout.LayoutParams pparams = new LinearLayout.LayoutParams(isLandscape ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, isLandscape ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT);
    pparams.weight = 1;
    pparams.gravity = Gravity.CENTER;
    parent.addView(btnWrapper, pparams);
    return label;
  }

  /**
   * Darkens a button while a finger is down and clears the tint on release or cancel. Returning
   * false leaves the touch unconsumed, so the button's normal click listener still fires.
   */
  private void addButtonPressedFilter(final ImageButton button) {
    button.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            button.setColorFilter(new LightingColorFilter(Color.rgb(100, 100, 100), 0));
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            button.clearColorFilter();
            break;
        }
        return false;
      }
    });
  }

  /**
   * Does nothing while recording. Otherwise closes an open gallery, and if anything was captured
   * asks for confirmation first; finishing always reports null to the callback. Orientation is
   * unlocked only on the confirmed path.
   */
  protected final void cancelPressed() {
    if (cameraPreview.isRecording() == false) {
      if (galleryShown == true && galleryDlg != null) {
        galleryDlg.dismiss();
      }
      // Display warning to user if media items have been selected
      if (mediaItems.isEmpty() == false) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityRegistry.getCurrentInstance());
        dlg.setTitle("Cancel Media Capture");
        dlg.setMessage("Any media you have captured will be lost.  Are you sure you want to cancel?");
        dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (callback != null) {
              EnvironmentFactory.unlockScreenOrientation();
              callback.finished(null);
            }
          }
        });
        // A null listener makes No simply close the dialog and leave the capture screen as it was.
        dlg.setNegativeButton("No", null);
        dlg.create().show();
      } else {
        if (callback != null) {
          callback.finished(null);
        }
      }
    }
  }

  /**
   * Shows or hides done rather than enabling it; GONE also frees its space in the top bar.
   */
  private void setDoneButtonEnabled(boolean enabled) {
    doneButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  protected final void destroyActiveCamera() {
    cameraPreview.destroyActiveCamera();
  }

  /**
   * Unregisters the screen receiver; the flag makes repeat calls do nothing. The camera is not
   * released here; destroyActiveCamera does that separately.
   */
  protected final void destroyView() {
    if (isRegistered) {
      this.getContext().unregisterReceiver(screenReceiver);
      isRegistered = false;
    }
  }

  /**
   * Rebuilds the panel from mediaItems: an empty list hides the panel and done, otherwise a 64 dp
   * thumbnail of the last item is shown above a bold count such as "1 Item" or "3 Items". Tapping
   * the thumbnail opens a DELETE-mode dialog that receives mediaItems itself, not a copy, and the
   * panel is rebuilt on dismiss to reflect its contents.
   */
  final void refreshMediaItemPanel() {
    if (mediaItems.isEmpty() == true) {
      mediaItemLayout.setVisibility(View.INVISIBLE);
      setDoneButtonEnabled(false);
    } else {
      setDoneButtonEnabled(true);
      // Old views are cleared only on this branch; the empty branch just hides them.
      mediaItemLayout.removeAllViews();
      FrameLayout itemFrame = new FrameLayout(ActivityRegistry.getCurrentInstance());
      itemFrame.setPadding(2, 2, 2, 2);
      itemFrame.setBackgroundColor(Color.DKGRAY);
      itemFrame.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          MediaGridViewDialog viewer = new MediaGridViewDialog(mediaItems, Mode.DELETE);
          viewer.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              refreshMediaItemPanel();
            }
          });
          viewer.show();
        }
      });
      ImageView imgView = new ImageView(ActivityRegistry.getCurrentInstance());
      // getLast cannot throw here because the empty case took the other branch.
      Bitmap img = ((AndroidBitmap)mediaItems.getLast().getThumbnailBitmap()).getInnerBitmap();
      imgView.setImageBitmap(img);
      imgView.setBackgroundColor(Color.RED);
      imgView.setPadding(0, 0, 0, 0);
      imgView.setScaleType(ScaleType.CENTER_CROP);
      imgView.setAdjustViewBounds(false);
      FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      imgParams.width = GraphicsFactory.convertDipsToPixels(64);
      imgParams.height = GraphicsFactory.convertDipsToPixels(64);
      itemFrame.addView(imgView, imgParams);
      // The same 64 dp params object sizes both the thumbnail inside the frame and the frame
      // inside the panel.
      mediaItemLayout.addView(itemFrame, imgParams);
      TextView itemsAvailLabel = new TextView(ActivityRegistry.getCurrentInstance());
      itemsAvailLabel.setTextColor(Color.WHITE);
      itemsAvailLabel.setShadowLayer(10.0F, -2.0F, 2.0F, Color.BLACK);
      SpannableString str = new SpannableString(mediaItems.size() + " Item" + (mediaItems.size() > 1 ? "s" : ""));
      str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), 0);
      itemsAvailLabel.setText(str);
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      labelParams.gravity = Gravity.CENTER;
      mediaItemLayout.addView(itemsAvailLabel, labelParams);
      mediaItemLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Creates a new switch button on each call, 16 dp from the top-left of this view, 48 dp wide
   * with height scaled by the bitmap's aspect ratio; each tap moves the preview to the next
   * camera. Callers rely on initView clearing all views, or on the recording code removing the old
   * button, so two are not shown at once.
   */
  final void addSwitchCameraButton() {
    switchButton = new ImageButton(ActivityRegistry.getCurrentInstance());
    Bitmap bitmap = ((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("camera_switch.png",
        false)).getInnerBitmap();
    switchButton.setImageBitmap(bitmap);
    switchButton.setScaleType(ScaleType.FIT_CENTER);
    switchButton.setAdjustViewBounds(true);
    switchButton.setPadding(10, 10, 10, 10);
    switchButton.setBackgroundColor(Color.TRANSPARENT);
    addButtonPressedFilter(switchButton);
    switchButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        cameraPreview.switchToNextActiveCamera();
      }

    });
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.leftMargin = GraphicsFactory.convertDipsToPixels(16);
    params.topMargin = GraphicsFactory.convertDipsToPixels(16);
    params.width = GraphicsFactory.convertDipsToPixels(48);
    params.height = (int) (bitmap.getHeight() * 1.0 * (params.width * 1.0 / (bitmap.getWidth() * 1.0)));
    this.addView(switchButton, params);
  }

  /**
   * Receives the final list when done is pressed, or null on cancel; both paths call it on the UI
   * thread.
   */
  public interface CameraViewCallback {
    void finished(List<CapturedMedia> mediaItems);
  }

  /**
   * Collects images then videos from external MediaStore, skipping items already in mediaItems,
   * and sorts them by GalleryMedia's natural order. Runs on the gallery worker thread.
   */
  final List<? extends CapturedMedia> getAvailableGalleryItems() {
    List<GalleryMedia> results = new ArrayList<GalleryMedia>();
    addGalleryImages(results);
    addGalleryVideos(results);
    Collections.sort(results);
    return results;
  }
  /**
   * Queries path, id, MIME type and date added, ordered by date added, and skips ids already
   * chosen and rows whose file no longer exists. DATE_ADDED is in seconds, so it is multiplied by
   * 1000 for Date; 90 becomes 90000 ms. The cursor is closed in finally even when the loop throws.
   */
  private void addGalleryImages(List<GalleryMedia> results) {
    Cursor cursor = null;
    try {
      cursor = this.getContext().getContentResolver().query(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
              MediaStore.Images.Media.DATA,
              MediaStore.Images.Media._ID,
              MediaStore.Images.Media.MIME_TYPE,
              MediaStore.Images.Media.DATE_ADDED
          }, null, null, MediaStore.Images.Media.DATE_ADDED);
      // Ids of every GalleryMedia already in mediaItems, used to hide items the user has picked
      // before.
      Set<Integer> selectedIds = new HashSet<Integer>();
      for (CapturedMedia item : mediaItems) {
        if (item instanceof GalleryMedia) {
          selectedIds.add(((GalleryMedia) item).getImageId());
        }
      }
      while (cursor.moveToNext()) {
        // Don't include images that have already been added
        int imgId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        if (selectedIds.contains(imgId) == false) {
          String imgPath = cursor.getString(cursor
              .getColumnIndex(MediaStore.Images.Media.DATA));
          String mimeType = cursor.getString(cursor
              .getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
          Date dateTaken = new Date(1000L * cursor.getLong(cursor
              .getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
          File file = new File(imgPath);
          if (file.exists() == true) {
            results.add(new GalleryMedia(file, imgId, mimeType, dateTaken));
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Same steps as addGalleryImages against the video table. The id set is built from every
   * GalleryMedia in mediaItems, images included, and is compared with video ids.
   */
  private void addGalleryVideos(List<GalleryMedia> results) {
    Cursor cursor = null;
    try {
      cursor = this.getContext().getContentResolver().query(
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
              MediaStore.Video.Media.DATA,
              MediaStore.Video.Media._ID,
              MediaStore.Video.Media.MIME_TYPE,
              MediaStore.Video.Media.DATE_ADDED
          }, null, null, MediaStore.Video.Media.DATE_ADDED);
      Set<Integer> selectedIds = new HashSet<Integer>();
      for (CapturedMedia item : mediaItems) {
        if (item instanceof GalleryMedia) {
          selectedIds.add(((GalleryMedia) item).getImageId());
        }
      }
      while (cursor.moveToNext()) {
        // Don't include videos that have already been added
        int imgId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        if (selectedIds.contains(imgId) == false) {
          String imgPath = cursor.getString(cursor
              .getColumnIndex(MediaStore.Video.Media.DATA));
          String mimeType = cursor.getString(cursor
              .getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
          Date dateTaken = new Date(1000L * cursor.getLong(cursor
              .getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
          File file = new File(imgPath);
          if (file.exists() == true) {
            results.add(new GalleryMedia(file, imgId, mimeType, dateTaken));
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * A red "Recording" label over a large minutes-and-seconds timer, placed in the bottom-right
   * corner of the preview during a recording. showTimer and hideTimer pair up: show adds the view
   * and starts the updater, hide stops the updater and removes the view.
   */
  final class RecordIndicator {

    TextView         timer;
    /**
     * Bound to the looper of the thread that constructs this view, so timer updates run on that
     * thread.
     */
    Handler          myHandler = new Handler();
    long             startTime;
    private LinearLayout indicator;
    private LinearLayout recordLabel = new LinearLayout(ActivityRegistry.getCurrentInstance());
    /**
     * Formats elapsed uptime as minutes and zero-padded seconds; for example 125400 ms gives 125
     * s, then 2 min and 5 s, shown as "2:05". It reposts itself with no delay, so it runs again on
     * each pass of the handler's queue until hideTimer removes it.
     */
    private Runnable     updateTimerThread = new Runnable() {

      public final void run() {
        long timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
        int secs = (int) (timeInMilliseconds / 1000);
        int mins = secs / 60;
        secs = secs % 60;
        timer.setText("" + mins + ":" + String.format("%02d", secs));
        myHandler.postDelayed(this, 0);
      }
    };

    /**
     * Builds the indicator views once; the same indicator is added again on each showTimer and
     * removed on each hideTimer.
     */
    public RecordIndicator() {
      recordLabel.setOrientation(LinearLayout.HORIZONTAL);
      ImageView recordIcon = new ImageView(ActivityRegistry.getCurrentInstance());
      Bitmap img = ((AndroidBitmap)GraphicsFactory.loadBitmapFromResource("record.png", false)).getInnerBitmap();
      recordIcon.setImageBitmap(img);
      TextView label = new TextView(ActivityRegistry.getCurrentInstance());
      label.setText("Recording");
      label.setTextColor(Color.RED);
      recordLabel.setGravity(Gravity.CENTER_VERTICAL);
      recordLabel.addView(recordIcon);
      recordLabel.addView(label);
      indicator = new LinearLayout(ActivityRegistry.getCurrentInstance());
      indicator.setOrientation(LinearLayout.VERTICAL);
      indicator.setGravity(Gravity.CENTER_HORIZONTAL);
      indicator.addView(recordLabel);
      timer = new TextView(ActivityRegistry.getCurrentInstance());
      timer.setTextSize(32);
      timer.setGravity(Gravity.END);
      indicator.addView(timer);
    }

    /**
     * Places the indicator against the bottom-right of this view, inset by the area outside the
     * preview plus 10 dp, so it lands in the preview's corner whichever edge the strip is on.
     * Example: a 1920 px wide landscape view with a 1620 px preview and 10 dp at 30 px gives a
     * right margin of 330. Any exception is swallowed, so the timer may then not appear.
     */
    public final void showTimer() {
      try {
        Rect cameraFrame = getCameraFrame();
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        indicatorParams.rightMargin = AndroidCameraView.this.getWidth() - cameraFrame.width() + GraphicsFactory.convertDipsToPixels(10);
        // Bottom padding, not a margin, lifts the timer above the portrait strip; in landscape the
        // height difference is only what getCameraFrame removed for the decor top.
        indicator.setPadding(0, 0, 0, AndroidCameraView.this.getHeight() - cameraFrame.height() + GraphicsFactory.convertDipsToPixels(10));
        AndroidCameraView.this.addView(indicator, indicatorParams);
        // The start time is taken after the view is added so the first update reads 0:00.
        startTime = SystemClock.uptimeMillis();
        myHandler.postDelayed(updateTimerThread, 0);
      } catch (Exception ex) {
        // Do nothing
      }
    }

    /**
     * Removing the callback stops the self-reposting updater; removeView does nothing if the
     * indicator is not currently a child.
     */
    public final void hideTimer() {
      myHandler.removeCallbacks(updateTimerThread);
      AndroidCameraView.this.removeView(indicator);
    }
  }

}
