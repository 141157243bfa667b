/*
 * Downloads a panel's media URL to a uniquely named file and builds an Android view for it: a
 * VideoView with an overlaid MediaController when the platform can open the file, otherwise a
 * message with a link that hands the file to an external viewer. render masks the screen during
 * the download and stores the resulting view in the inherited view field. While a file plays, a
 * timer records the position into lastSeekTime, so a later render seeks back there and resumes.
 * reset and reloadWidget clear that position. destroy stops the timer, releases the player and
 * drops the views, which turns pending callbacks into no-ops.
 */
package net.dorroria.ccps.obj.panel.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.LocalFileDisplay;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.EnvironmentFactory.PublicDirectoryType;
import net.dorroria.ccps.widget.CSLTLinearLayout;

public class AndroidVideoPanel extends VideoPanel {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Created by render and set to null by destroy; only the supported-media branch assigns it.
     */
    private VideoView mVideoView;
    /**
     * Shared by render, the prepared listener, the touch listener and the delayed hide tasks,
     * which all check it for null because destroy clears it.
     */
    private MediaController mc;
    /**
     * The player handed to onPrepared, kept so the progress timer can read its position and
     * destroy can release it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Started on each prepare and stopped in destroy; its task runs on the Timer's own thread.
     */
    private Timer progressTracker;
    /**
     * Playback position in milliseconds, written by the progress timer and read by render; zero
     * means start from the beginning without auto-playing.
     */
    private int lastSeekTime = 0;

    @Override
    public final Object getView() {
        // Returns whatever render last stored, which is null after destroy and before the first
        // render.
        return this.view;
    }

    @Override
    @ScriptCallable
    public void reset() {
        // Only the remembered position is cleared; the next render starts at zero and waits for
        // the user to press play.
        lastSeekTime=0;
    }


    @Override
    public final Object render(final StylesWrapper styles, final Object aParentView, final Renderable parent, final RenderState renderState) {
        Object parentView = aParentView;
        Style style;

        // A hidden panel skips the download and gets an invisible placeholder instead.
        if (shouldDisplay()) {
            Display.maskScreen("Downloading Media");

            handleOnLoadAction(renderState);

            // A random suffix keeps each render from overwriting the file of another render or
            // panel.
            final String tmpFileName = "gomobile-rfd-"+UUID.randomUUID().toString();

            try {
                final File f = FileDownloader.downloadFileFromUrl(getUrl(),tmpFileName );
                Uri uri = Uri.fromFile(f);
                // The mask is lifted here on success, and each caught download failure lifts it in
                // its own catch block.
                Display.unmaskScreen();


                // The probe opens the file with a throwaway player; the result picks between the
                // player view and the fallback message.
                if(mediaSupported(uri)) {

                    this.mVideoView = new VideoView(ActivityRegistry.getCurrentInstance());

                    RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);

                    // Centres the video in a RelativeLayout parent; the frame built below uses the
                    // same rule.
                    videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    mVideoView.setLayoutParams(videoViewParams);

                    mVideoView.setVideoURI(uri);


                    FrameLayout frame = new FrameLayout(ActivityRegistry.getCurrentInstance());
                    RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    frame.setLayoutParams(frameParams);


                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // Pins the controller to the bottom of the frame, over the video.
                    lp.gravity = Gravity.BOTTOM;

                    mc = new MediaController(ActivityRegistry.getCurrentInstance());
                    mc.setLayoutParams(lp);
                    mVideoView.setMediaController(mc);

                    // Runs once the video is ready; a null controller means destroy already ran,
                    // so nothing is wired up.
                    mVideoView.setOnPreparedListener(new OnPreparedListener() {

                        @Override
                        public final void onPrepared(MediaPlayer mp) {
                            if (mc == null) {
                                return;
                            }
                            mediaPlayer = mp;
                            mc.setVisibility(View.VISIBLE);
                            // Shows the controls for 2000 ms, then hides them, unless destroy has
                            // cleared the controller in the meantime.
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {

                                public void run() {
                                    if (mc != null) {
                                        mc.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 2000);

                            if (mediaPlayer != null) {
                                // Playback starts by itself only when resuming from a saved
                                // position; a fresh start leaves it to the controller.
                                if (lastSeekTime > 0) {
                                    mediaPlayer.start();

                                }

                                progressTracker = new Timer();

                                // Samples once per second from time zero and saves the position
                                // only while playing, so pausing keeps the last playing position.
                                progressTracker.scheduleAtFixedRate(new TimerTask() {

                                    @Override
                                    public final void run() {
                                      try {
                                        if (mediaPlayer.isPlaying())
                                            lastSeekTime = mediaPlayer.getCurrentPosition();
                                      }
                                      catch (Exception e) {
                                        // mediaPlayer may be null
                                        // or in an illegal state
                                      }
                                    }
                                }, 0, 1000);

                            }
                        }
                    });

                    // A touch on the frame shows the controls for 2000 ms; returning false lets
                    // the event continue to the video and controller.
                    frame.setOnTouchListener(new OnTouchListener() {

                        @Override
                        @SuppressLint("ClickableViewAccessibility")
                        public final boolean onTouch(View v, MotionEvent event) {
                            if (mc != null) {
                                mc.setVisibility(View.VISIBLE);
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {

                                    public void run() {
                                        if (mc != null) {
                                            mc.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }, 2000);

                            }
                            return false;
                        }
                    });

                    // Restores the saved position, for example 42000 ms taken by the timer before
                    // a re-render, or 0 after reset.
                    mVideoView.seekTo(lastSeekTime);
                    mVideoView.requestFocus();


                    // The video is added before the controller so the controller is drawn on top.
                    frame.addView(mVideoView);
                    ((ViewGroup) mc.getParent()).removeView(mc);
                    // The controller is detached first because Android lets a view have only one
                    // parent.
                    frame.addView(mc);
                    // Stays hidden until onPrepared or a touch shows it.
                    mc.setVisibility(View.INVISIBLE);

                    this.view = frame;

                    // Helper.applyLayoutParams may return a different view, so its result replaces
                    // the stored view.
                    style = StyleRetriever.retrieveStyle(this.id, this.styleClass, styles);
                    if (style != null) {
                        this.view = Helper.applyLayoutParams(style, (View) this.view, parentView);
                    }

                    // The panel's own view becomes the return value, which lets callers nest
                    // children in it.
                    parentView = this.view;
                } else {
                    LinearLayout frame = new LinearLayout(ActivityRegistry.getCurrentInstance());
                    RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    frame.setLayoutParams(frameParams);
                    frame.setOrientation(LinearLayout.VERTICAL);

                    TextView label = new TextView(ActivityRegistry.getCurrentInstance());
                    // The wording depends on the content type, for example "This audio format is
                    // unsupported." for "audio/mpeg".
                    label.setText("This "+(this.isAudio()?"audio":"video")+" format is unsupported.");
                    label.setTextColor(Color.WHITE);

                    TextView link = new TextView(ActivityRegistry.getCurrentInstance());
                    link.setText("Click here to launch external viewer.");
                    link.setTextColor(Color.BLUE);
                    link.setAutoLinkMask(Linkify.ALL);
                    link.setClickable(true);
                    link.setMovementMethod(LinkMovementMethod.getInstance());
                    link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The downloaded file is passed with the panel's content type so a
                            // matching external app can open it.
                            LocalFileDisplay.displayLocalFile(f.getAbsolutePath(),getContentType());
                        }
                    });

                    frame.addView(label);
                    frame.addView(link);

                    this.view = frame;

                    style = StyleRetriever.retrieveStyle(this.id, this.styleClass, styles);
                    if (style != null) {
                        this.view = Helper.applyLayoutParams(style, (View) this.view, parentView);
                    }
                    parentView = this.view;
                }
            } catch (HttpClientException e) {
                Display.unmaskScreen();
                LOG.error(
                    AndroidVideoPanel.class,
                    "Unable to retrieve the " + (this.isAudio() ? "audio" : "video") + " source : " + getUrl(),
                    e);
            } catch (IOException e) {
                Display.unmaskScreen();
                LOG.error(
                    AndroidVideoPanel.class,
                    "There was an IO error retrieving the " + (this.isAudio() ? "audio" : "video") + " source : "
                        + getUrl(), e);
            }
            // The local still equals the caller's view only when an exception stopped both
            // branches from assigning it.
            if (parentView == aParentView) {
                // A failed download still gives the caller a view of this panel to place.
                final CSLTLinearLayout view = new CSLTLinearLayout(ActivityRegistry.getCurrentInstance());
                view.setVisibility(View.INVISIBLE);

                this.view = view;
                parentView = view;
            }


        } else {
            // The invisible placeholder keeps getView non-null and keeps the panel's place in the
            // layout.
            final CSLTLinearLayout view = new CSLTLinearLayout(ActivityRegistry.getCurrentInstance());
            view.setVisibility(View.INVISIBLE);

            this.view = view;
            parentView = view;
        }

        return parentView;
    }



    /**
     * MediaPlayer.create returns null when the file cannot be opened; release then throws, and the
     * catch turns that into false, as it does for any other failure.
     */
    private static boolean mediaSupported(Uri uri) {
        try {
            MediaPlayer mp = MediaPlayer.create(ActivityRegistry.getCurrentInstance(), uri);
            mp.release();
            return true;


        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public final void destroy() {
        // purge drops cancelled tasks and cancel stops the timer thread, so no more position
        // samples are taken.
        if (this.progressTracker != null) {
            this.progressTracker.purge();
            this.progressTracker.cancel();
        }

        // Release errors are ignored because the player may already be in a state where release
        // throws.
        if (mediaPlayer != null) {
          try {
            mediaPlayer.release();
          }
          catch (Exception e) {

          }
        }

        // Nulling these makes the prepared, touch and delayed-hide callbacks skip their work after
        // destroy.
        if (this.mVideoView != null) {
            this.mVideoView.destroyDrawingCache();
            this.mVideoView = null;

        }

        if (this.mc != null) {
            this.mc.destroyDrawingCache();
            this.mc = null;
        }

        this.view = null;
    }

    @Override
    protected final void reloadWidget() {
        // Like reset, this sends the next render back to the start without auto-playing.
        this.lastSeekTime = 0;
    }

    @Override
    protected final  void _saveToMediaLibrary(File file) {
        // Targets a Dorroria folder under the public Music directory for audio content and under
        // Movies otherwise, creating it when it is missing.
        File publicPath = new File(EnvironmentFactory.getExternalStoragePublicDirectory(this.isAudio() ? PublicDirectoryType.Music : PublicDirectoryType.Movies), "Dorroria");
        if (!publicPath.exists()) {
            publicPath.mkdirs();
        }

        // Uses the script-set title as the file name, or falls back to the source file's name when
        // no title is set.
        File newFile = new File(publicPath, (this.title == null ? super.getMedia().getName() : this.title));
        try {
            // Refuses names that resolve outside the target folder. For example, the title
            // "../x.mp4" canonicalises to the parent of Dorroria and is rejected. The separator
            // suffix also rejects a sibling such as DorroriaOther.
            if (!newFile.getCanonicalPath().startsWith(publicPath.getCanonicalPath() + File.separator)) {
                throw new IOException("Media file name does not resolve inside " + publicPath.getPath());
            }
        } catch (IOException e) {
            LOG.error(AndroidVideoPanel.class, "Unable to save the media file : " + newFile.getPath(), e);
            return;
        }

        // The screen stays masked while the copy runs on the calling thread.
        Display.maskScreen("Saving To Gallery");
        FileManager.copyFile(file, newFile);
        Display.unmaskScreen();

        // The media scanner broadcast makes the copied file visible in the gallery and music apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(newFile);
        mediaScanIntent.setData(contentUri);
        ActivityRegistry.getCurrentInstance().sendBroadcast(mediaScanIntent);
    }
}
