package net.dorroria.ccps.media.selector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.R;
import net.dorroria.ccps.cache.MemoryCache;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.script.FileManager;

/**
 * This activity displays a GridView of all the Video and Image files which the CCPS application has access to. The user
 * can then select either a single media file or multiple files depending on the Intent with which the activity was
 * launched.
 * <p>
 * When selecting a media file, if a long click is performed on the thumbnail of the Media, additional metadata should
 * appear if it is retrievable from {@link Media#getMetadata()}.
 * <p>
 * After the file/files have been selected, they will be copied to be under the CCPS data directory.
 */
public class MediaSelectorActivity extends Activity {
    /**
     * Map of thumbnails to selections, which is filled with keys during selection. Essentially a cache that is retained
     * throughout rotation/pausing.
     */
    private HashMap<String, Boolean> thumbnailSelections = new HashMap<String, Boolean>();
    /**
     * Cache for storing all the bitmaps that have been loaded by the program. When a thumbnail is needed, this cache is
     * checked first and the thumbnail is retrieved by the thumbnailRetrieverExecutor if necessary.
     */
    private MemoryCache<Bitmap> bitmapCache = new MemoryCache<Bitmap>(50, 25);
    /**
     * The thread pool used to load thumbnails asynchronously.
     */
    private CCPSThreadPoolExecutor thumbnailRetrieverExecutor = new CCPSThreadPoolExecutor(
            "Thumbnail Retreiever Thread", 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Selections are restored before the adapter is created, so the first getView pass already
     * shows restored checkboxes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore contents of the thumbnail selections map, if there was an orientation change.
        if (savedInstanceState != null) {
            // Every Boolean in the bundle is read back as a selection keyed by media id, the same
            // form onSaveInstanceState writes. Entries of other types are skipped.
            for (String key : savedInstanceState.keySet()) {
                Object obj = savedInstanceState.get(key);
                if ((obj != null) && (obj instanceof Boolean)) {
                    thumbnailSelections.put(key, (Boolean) obj);
                }
            }
        }

        // Determine if Images or Videos should be loaded and if multi mode is enabled.
        final boolean SHOW_IMAGES = getIntent().getBooleanExtra("SHOW_IMAGES", true);
        // When the extras are absent, both images and videos are shown and single selection is
        // used.
        final boolean SHOW_VIDEOS = getIntent().getBooleanExtra("SHOW_VIDEOS", true);
        final boolean MULTI_SELECT_MODE = getIntent().getBooleanExtra("MULTI_SELECT_MODE", false);

        // Inflate the layout for the activity.
        setContentView(R.layout.media_selector);

        // Build the list of media.
        final List<Media> media = new ArrayList<Media>();
        // Images are added before videos. Adapter positions, and the view ids set in getView,
        // index into this combined list in that order.
        if (SHOW_IMAGES) {
            media.addAll(queryImages());
        }
        if (SHOW_VIDEOS) {
            media.addAll(queryVideos());
        }

        // Initialize GridView to show all Images/Videos.
        GridView mediagrid = (GridView) findViewById(R.id.MediaGrid);
        MediaAdapter mediaAdapter = new MediaAdapter(media, MULTI_SELECT_MODE);
        mediagrid.setAdapter(mediaAdapter);

        // Set up the select button if multiple selection is enabled. This button will
        // finish the activity.
        final Button selectBtn = (Button) findViewById(R.id.selectBtn);
        // In multi mode nothing is returned until this button is pressed, however many thumbnails
        // are tapped.
        if (MULTI_SELECT_MODE) {
            selectBtn.setOnClickListener(new OnClickListener() {
                public final void onClick(View v) {
                    final List<Media> curSelections = new LinkedList<Media>();

                    // Build a list of all the selected items.
                    for (Media curMedia : media) {
                        // The containsKey guard avoids unboxing a null Boolean in the get below.
                        // Items that were never toggled count as unselected.
                        if (thumbnailSelections.containsKey(curMedia.getId())) {
                            if (thumbnailSelections.get(curMedia.getId())) {
                                curSelections.add(curMedia);
                            }
                        }
                    }

                    // Copy all selection files to root.
                    final ProgressDialog progressDialog = ProgressDialog.show(MediaSelectorActivity.this, "",
                            "Converting Media...");
                    // Copying and thumbnail decoding run off the UI thread. The progress dialog
                    // stays up until every selected file has been handled.
                    new Thread(new Runnable() {
                        public final void run() {
                            // Create return intent.
                            final Intent intent = getIntent();

                            // Save paths for images/videos
                            final List<String> imagePaths = new LinkedList<String>();
                            final List<String> videoPaths = new LinkedList<String>();

                            // Copy each selected file to root.
                            for (Media curMedia : curSelections) {
                                // The copy is given a name derived by generateNewFileName from the
                                // original name. The copy's path, not the source path, is what the
                                // caller receives.
                                String dstName = FileManager.generateNewFileName(curMedia.getFile().getName());
                                final String newPath = FileManager.copyFile(Uri.fromFile(curMedia.getFile()).getPath(),
                                        dstName).getAbsolutePath();
                                // Media that is neither Image nor Video is still copied. Its path
                                // goes into neither extra, and null is passed to writeFile as its
                                // thumbnail.
                                if (curMedia instanceof Image) {
                                    imagePaths.add(newPath);
                                }
                                else if (curMedia instanceof Video) {
                                    videoPaths.add(newPath);
                                }

                                // Generate thumbnail when copying since this is already in background thread.
                                FileManager
                                        .writeFile(
                                                Media.getThumbnailFile(new File(newPath)),
                                                (curMedia instanceof Image) ? MediaStore.Images.Thumbnails
                                                        .getThumbnail(getApplicationContext().getContentResolver(),
                                                                curMedia.getDatabaseId(),
                                                                MediaStore.Images.Thumbnails.MINI_KIND,
                                                                getBitmapOptions()) : (curMedia instanceof Video) ? MediaStore.Video.Thumbnails
                                                        .getThumbnail(getApplicationContext().getContentResolver(),
                                                                curMedia.getDatabaseId(),
                                                                MediaStore.Video.Thumbnails.MINI_KIND,
                                                                getBitmapOptions()) : null);
                            }

                            // Add paths for images/videos which were converted, if appropriate.
                            if (imagePaths.size() > 0) {
                                // Each extra is only added when non-empty, so callers must treat a
                                // missing key as no items of that type. Pressing select with
                                // nothing checked still returns RESULT_OK with neither key
                                // present.
                                intent.putExtra("SELECTED_IMAGES",
                                        imagePaths.toArray(new String[imagePaths.size()]));
                            }
                            if (videoPaths.size() > 0) {
                                intent.putExtra("SELECTED_VIDEOS",
                                        videoPaths.toArray(new String[videoPaths.size()]));
                            }

                            // Return the selected list of Images and Videos to the calling Activity.
                            progressDialog.dismiss();
                            // The launching intent is reused as the result, so its original
                            // extras, such as SHOW_IMAGES, come back alongside the selected paths.
                            setResult(RESULT_OK, intent);
                            // Runs before finish, and onDestroy calls cleanup again afterwards.
                            cleanup();
                            finish();
                        }
                    }, "Conversion Thread").start();
                }
            });
        }
        else {
            // In single selection mode, there is no need for the select button since selections are performed through
            // tapping the thumbnails. Simply hide this button.
            selectBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Each selection is written as a boolean under its media id, the form onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save id to selection map during orientation change.
        super.onSaveInstanceState(outState);
        for (String key : thumbnailSelections.keySet()) {
            outState.putBoolean(key, thumbnailSelections.get(key));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the caches and stops the thumbnail pool, even when cleanup already ran during a
        // selection.
        cleanup();
    }

    /**
     * Cleans up any resources which the class allocated.
     */
    final void cleanup() {
        thumbnailSelections.clear();
        bitmapCache.clear();
        thumbnailRetrieverExecutor.shutdown();
    }

    /**
     * Rows are sorted by _ID ascending. Each row becomes an Image carrying its MediaStore id,
     * which is later used to fetch its thumbnail. The cursor is closed in finally even if reading
     * a row fails.
     */
    private List<Image> queryImages() {
        // Retrieve a list of all images currently on the system.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID }, null, null,
                    MediaStore.Images.Media._ID);
            List<Image> images = new ArrayList<Image>(cursor.getCount());

            // Store thumbnail id, filename, and selection.
            for (int i = 0; i < cursor.getCount(); i++) {
                // Rows are read by absolute position, so list order matches cursor order.
                cursor.moveToPosition(i);
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Image image = new Image(new File(filePath));
                image.setDatabaseId(id);
                images.add(image);
            }
            return images;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as queryImages, against the video table, producing Video objects.
     */
    private List<Video> queryVideos() {
        // Retrieve a list of all videos currently on the system.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID }, null, null,
                    MediaStore.Video.Media._ID);
            List<Video> videos = new ArrayList<Video>(cursor.getCount());

            // Store thumbnail id, filename, and selection.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                Video video = new Video(new File(filePath));
                video.setDatabaseId(id);
                videos.add(video);
            }
            return videos;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A fresh Options object is built per call. Decodes run on pool threads and on the copy thread
     * at the same time, and inTempStorage is a per-decode scratch buffer that must not be shared
     * between them.
     */
    static BitmapFactory.Options getBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 * 1024 = 16384-byte scratch buffer for decoding.
        options.inTempStorage = new byte[16 * 1024];
        return options;
    }

    /**
     * Listeners are attached once per inflated cell and kept when the cell is recycled. They
     * therefore find their item through the view id set in getView, never through a captured
     * position.
     */
    final class MediaAdapter extends BaseAdapter {
        private List<Media> media;
        private LayoutInflater layoutInflater;
        private boolean multiSelect;

        public MediaAdapter(List<Media> media, boolean multiSelect) {
            this.media = media;
            this.multiSelect = multiSelect;
            this.layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return media.size();
        }

        @Override
        public final Object getItem(int position) {
            return media.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id is simply the index into the combined image-then-video list.
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public final View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Initialize ViewHolder and view objects.
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.media_selector_item, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
                holder.videoIcon = (ImageView) convertView.findViewById(R.id.videoType);

                // Set up the view, hiding checkbox if not in multi select mode.
                if (!multiSelect) {
                    holder.checkbox.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
                // This also fires when getView calls setChecked during binding. Because setId runs
                // before setChecked, that write lands on the item now bound to the cell, not the
                // one the recycled cell showed earlier.
                holder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Media curMedia = media.get(buttonView.getId());
                        thumbnailSelections.put(curMedia.getId(), isChecked);
                    }
                });
                holder.imageview.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (multiSelect) {
                            // performClick toggles the checkbox, so the checked-change listener
                            // above records the selection.
                            holder.checkbox.performClick();
                        }
                        else {
                            // Return the selected Image/Video to the calling Activity.
                            final Media curMedia = media.get(v.getId());
                            final List<Media> curSelections = new LinkedList<Media>();
                            curSelections.add(curMedia);

                            // Copy all selection files to root.
                            final ProgressDialog progressDialog = ProgressDialog.show(MediaSelectorActivity.this, "",
                                    "Converting Media...");
                            // In single mode a tap copies that one item and finishes at once, with
                            // no confirmation step.
                            new Thread(new Runnable() {
                                public final void run() {
                                    // Create return intent.
                                    final Intent intent = getIntent();

                                    // Save paths for images/videos
                                    final List<String> imagePaths = new LinkedList<String>();
                                    final List<String> videoPaths = new LinkedList<String>();

                                    // Copy each selected file to root.
                                    for (Media curMedia : curSelections) {
                                        String dstName = FileManager.generateNewFileName(curMedia.getFile().getName());

                                        final String newPath = FileManager.copyFile(
                                                Uri.fromFile(curMedia.getFile()).getPath(), dstName).getAbsolutePath();
                                        if (curMedia instanceof Image) {
                                            imagePaths.add(newPath);
                                        }
                                        else if (curMedia instanceof Video) {
                                            videoPaths.add(newPath);
                                        }

                                        // Generate thumbnail when copying since this is already in background thread.
                                        FileManager
                                                .writeFile(
                                                        Media.getThumbnailFile(new File(newPath)),
                                                        (curMedia instanceof Image) ? MediaStore.Images.Thumbnails
                                                                .getThumbnail(getApplicationContext()
                                                                        .getContentResolver(),
                                                                        curMedia.getDatabaseId(),
                                                                        MediaStore.Images.Thumbnails.MINI_KIND,
                                                                        getBitmapOptions()) : (curMedia instanceof Video) ? MediaStore.Video.Thumbnails
                                                                .getThumbnail(getApplicationContext()
                                                                        .getContentResolver(),
                                                                        curMedia.getDatabaseId(),
                                                                        MediaStore.Video.Thumbnails.MINI_KIND,
                                                                        getBitmapOptions()) : null);
                                    }

                                    // Add paths for images/videos which were converted, if appropriate.
                                    if (imagePaths.size() > 0) {
                                        intent.putExtra("SELECTED_IMAGES",
                                                imagePaths.toArray(new String[imagePaths.size()]));
                                    }
                                    if (videoPaths.size() > 0) {
                                        intent.putExtra("SELECTED_VIDEOS",
                                                videoPaths.toArray(new String[videoPaths.size()]));
                                    }

                                    // Return the selected list of Images and Videos to the calling Activity.
                                    progressDialog.dismiss();
                                    setResult(RESULT_OK, intent);
                                    cleanup();
                                    finish();
                                }
                            }, "Conversion Thread").start();
                        }
                    }
                });

                // Show metadata when image is long clicked.
                holder.imageview.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View v) {
                        final Media curMedia = media.get(v.getId());
                        LinearLayout dialogLayout = new LinearLayout(MediaSelectorActivity.this);
                        dialogLayout.setOrientation(LinearLayout.VERTICAL);
                        ImageView bigImageView = new ImageView(MediaSelectorActivity.this);
                        // This shows only the cached thumbnail. If it has not loaded yet, the
                        // dialog shows no image.
                        bigImageView.setImageBitmap(bitmapCache.get(curMedia.getFile().getAbsolutePath()));
                        dialogLayout.addView(bigImageView);
                        Map<String, String> metadata = curMedia.getMetadata();
                        // A null map yields a dialog holding just the image.
                        if (metadata != null) {
                            for (String key : metadata.keySet()) {
                                TextView metadataText = new TextView(MediaSelectorActivity.this);
                                metadataText.setText(key + ": " + metadata.get(key));
                                dialogLayout.addView(metadataText);
                            }
                        }
                        Dialog dialog = new Dialog(MediaSelectorActivity.this, android.R.style.Theme_Dialog);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        ScrollView scrollView = new ScrollView(MediaSelectorActivity.this);
                        scrollView.setPadding(10, 10, 10, 10);
                        scrollView.addView(dialogLayout);
                        dialog.setContentView(scrollView);
                        dialog.show();
                        // Returning true consumes the long press, so the click listener does not
                        // also start a copy.
                        return true;
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Update objects in ViewHolder to correspond to current state.
            holder.id = position;
            // The position and view ids are updated on every bind, before setChecked below can
            // fire the listener and before any click reads them.
            holder.checkbox.setId(position);
            holder.imageview.setId(position);
            holder.videoIcon.setId(position);

            // Starting off, hide the video overlay icon.
            holder.videoIcon.setVisibility(View.GONE);

            // Load image into view if it exists, otherwise begin loading by thumbnailRetrieverExecutor.
            final Media curMedia = media.get(position);
            // The cache is keyed by absolute file path. A miss queues a background load.
            Bitmap imageBitmap = bitmapCache.get(curMedia.getFile().getAbsolutePath());
            if (imageBitmap == null) {
                holder.imageview.setImageBitmap(null);
                // The cell stays invisible until the fade-in ends, so an empty cell is not shown.
                holder.imageview.setVisibility(View.INVISIBLE);
                // The task loads only if the cell is still bound to this position when it starts.
                // Otherwise it does nothing and caches nothing, and the next getView for that
                // position queues the load again.
                thumbnailRetrieverExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        // Only load the thumbnail if the ViewHolder still shows this position.
                        if (holder.id == position) {
                            final Bitmap bitmap = (curMedia instanceof Image) ? MediaStore.Images.Thumbnails
                                    .getThumbnail(getApplicationContext().getContentResolver(),
                                            curMedia.getDatabaseId(), MediaStore.Images.Thumbnails.MINI_KIND,
                                            getBitmapOptions()) : (curMedia instanceof Video) ? MediaStore.Video.Thumbnails
                                    .getThumbnail(getApplicationContext().getContentResolver(),
                                            curMedia.getDatabaseId(), MediaStore.Video.Thumbnails.MINI_KIND,
                                            getBitmapOptions()) : null;
                            // The result is cached before the UI check, so a cell rebound
                            // mid-decode still gets the bitmap from the cache on its next bind.
                            bitmapCache.put(curMedia.getFile().getAbsolutePath(), bitmap);
                            // View changes must run on the UI thread. The position is rechecked
                            // there because the cell may have been rebound while decoding.
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Set bitmap to ImageView if there was no orientation change or asynchronous update.
                                    if (holder.id == position) {
                                        holder.imageview.setImageBitmap(bitmap);
                                        Animation anim = AnimationUtils.loadAnimation(MediaSelectorActivity.this, 
                                                android.R.anim.fade_in);
                                        holder.imageview.setAnimation(anim);
                                        anim.start();
                                        anim.setAnimationListener(new AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                                // The video badge appears when the fade starts, so
                                                // it never sits over an empty cell.
                                                if (curMedia instanceof Video) {
                                                    holder.videoIcon.setVisibility(View.VISIBLE);
                                                }
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {}

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                holder.imageview.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
            else {
                // On a cache hit the thumbnail is shown at once, with no fade.
                holder.imageview.setImageBitmap(imageBitmap);
                holder.imageview.setVisibility(View.VISIBLE);
                if (curMedia instanceof Video) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                }
            }

            // Check if checkbox needs to be checked off. It would need to be checked off if in multi-select mode
            // and the checkbox was checked previously, e.g. before an orientation change.
            if (multiSelect) {
                // Every bind sets the checkbox explicitly, since a recycled cell keeps the state
                // of the item it showed before. Unknown ids count as unchecked.
                if (thumbnailSelections.containsKey(curMedia.getId())) {
                    holder.checkbox.setChecked(thumbnailSelections.get(curMedia.getId()));
                }
                else {
                    holder.checkbox.setChecked(false);
                }
            }

            return convertView;
        }

        /**
         * id holds the position the cell is currently bound to. Background loads compare against
         * it to drop stale work.
         */
        final class ViewHolder {
            /**
             * Id for determining if thumbnail loading needs to occur.
             */
            int id;
            /**
             * Shows selection for multi-select mode.
             */
            CheckBox checkbox;
            /**
             * Shows icon of Video in Image/Video view.
             */
            ImageView videoIcon;
            /**
             * Image for displaying the Image/Video thumbnail on screen.
             */
            ImageView imageview;
        }
    }
}
