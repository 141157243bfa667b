/*
 * Full-screen activity that captures a still image or a video for a caller, chosen by the
 * REQUEST_TYPE extra. onCreate picks the kind and, for video, first gets the screen into
 * landscape; createCamera then builds a preview view under a dark bottom bar holding a label and a
 * countdown counter. Lifecycle callbacks are forwarded to that preview: resume, pause and, on
 * back, cancel before returning RESULT_CANCELED. An unknown request type, or a video without a
 * positive duration, ends the activity with RESULT_CANCELED.
 */
package net.dorroria.ccps.hardware;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.widget.CounterTextView;

public class Cameras extends Activity {
    /** Preview instance */
    private Preview mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityRegistry.setCurrentInstance(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int requestType = getIntent().getIntExtra("REQUEST_TYPE", 0);
        // A type of 1337 selects a still image and 1338 a video; anything else, including the
        // default 0 when the extra is missing, cancels.
        if(requestType == 1337)
        {
            createCamera(CameraType.IMAGE, getIntent());
        }
        else if(requestType == 1338)
        {
            Configuration baseConfig = getResources().getConfiguration();
            int orientation = getWindowManager().getDefaultDisplay().getRotation();
            // Landscape at rotation 0 or 90 proceeds as is, and landscape at another rotation
            // first pins the standard landscape orientation. Portrait only requests landscape and
            // builds no preview, so mPreview stays null and the lifecycle methods skip it.
            if(baseConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_90))
                createCamera(CameraType.VIDEO, getIntent());
            else if(baseConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                createCamera(CameraType.VIDEO, getIntent());
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The preview fills a FrameLayout, and the RelativeLayout bar is added on top of it with
     * bottom gravity: a label on the left and a counter on the right. The CAMERA extra selects the
     * camera, defaulting to 0.
     */
    private void createCamera(CameraType type, Intent intent)
    {
        // Create our Preview view and set it as the content of our activity.
        FrameLayout fLayout = new FrameLayout(this);
        fLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        RelativeLayout relLayout = new RelativeLayout(this);
        ViewGroup.LayoutParams relLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relLayout.setBackgroundColor(Color.DKGRAY);
        relLayout.setGravity(Gravity.BOTTOM);
        // The Camera number to use
        int camera = intent.getIntExtra("CAMERA", 0);
        if(type == CameraType.IMAGE)
        {
            // Delay before the shot in seconds, default 3; it becomes the counter's limit, which
            // ImagePreview also uses for its timer.
            int imageInterval = getIntent().getIntExtra("IMAGE_DELAY", 3);
            CounterTextView counterTextView = new CounterTextView();
            counterTextView.setLabel(getString(R.string.next_photo) + ": ");
            counterTextView.setTextSize(20F);
            counterTextView.setDurationLimit(imageInterval);
            RelativeLayout.LayoutParams counterTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            counterTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mPreview = new ImagePreview(this, counterTextView, camera);
            // Adds one so the current shot is counted, e.g. IMAGES_REMAINING of 2 shows 3.
            int imagesToGo = getIntent().getIntExtra("IMAGES_REMAINING", 0) + 1;
            TextView imagesRemaining = new TextView(this);
            imagesRemaining.setText(getString(R.string.photos_left) + ": " + imagesToGo);
            imagesRemaining.setTextSize(20F);
            RelativeLayout.LayoutParams imageRemainingLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageRemainingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relLayout.addView(imagesRemaining, imageRemainingLayoutParams);
            relLayout.addView(counterTextView, counterTextLayoutParams);
        }
        else if(type == CameraType.VIDEO)
        {
            // The video length in seconds sets the counter's limit and is passed, with the
            // caller's output URI, to the preview.
            int duration = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
            if(duration > 0)
            {
                CounterTextView counterTextView = new CounterTextView();
                counterTextView.setLabel(getString(R.string.remaining) + ": ");
                counterTextView.setTextSize(20F);
                counterTextView.setDurationLimit(duration);
                RelativeLayout.LayoutParams counterTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                counterTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                Uri output = getIntent().getParcelableExtra("output");
                mPreview = new VideoPreview(this, duration, output, counterTextView, camera);
                TextView recordText = new TextView(this);
                recordText.setText(getString(R.string.recording_video));
                recordText.setTextSize(20F);
                RelativeLayout.LayoutParams recordTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recordTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                relLayout.addView(recordText, recordTextLayoutParams);
                relLayout.addView(counterTextView, counterTextLayoutParams);
            }
            else 
            {
                // Returns before any view is added, since mPreview is still null here.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        fLayout.addView(mPreview);
        fLayout.addView(relLayout, relLayoutParams);

        setContentView(fLayout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Null when no preview was built, as in the portrait video case.
        if(mPreview != null)
            mPreview.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(mPreview != null)
            mPreview.pause();
    }

    @Override
    public void onBackPressed()
    {
        // cancel lets the preview stop its work before the activity reports RESULT_CANCELED.
        if(mPreview != null)
            mPreview.cancel();
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }
}
