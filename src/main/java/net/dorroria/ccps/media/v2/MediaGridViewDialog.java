/*
 * Shows a collection of captured media as a scrollable grid of tiles, under a title bar with a
 * back button and an action button. Tapping a tile toggles its checkbox and its membership in the
 * selected set, and the action button is visible only while something is selected. In DELETE mode
 * the action removes the selected items from the caller's own collection, clears the selection and
 * rebuilds the grid, dismissing when nothing is left. In SELECT mode it only dismisses, and the
 * caller reads getSelectedMediaItems. Tiles start with a placeholder that background tasks replace
 * with thumbnails.
 */
package net.dorroria.ccps.media.v2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.widget.AndroidButton;

/**
 Dialog renders the given collection of CapturedMedia items (image + video)
 as a scrollable grid where the images can be viewed and removed,
 or viewed and selected, depending on the mode.
 */
public final class MediaGridViewDialog extends Dialog {

    /**
     * Chooses the action button's icon and whether the action deletes or only closes.
     */
    public enum Mode { SELECT, DELETE }

    private Mode mode;
    private ImageButton deleteSelectButton;

    /**
     * The caller's collection, held by reference. DELETE mode removes from it through its
     * iterator, so it must support Iterator.remove.
     */
    private Collection<CapturedMedia> mediaItems;
    /**
     * The checked items. The set is cleared after a delete and handed out directly by
     * getSelectedMediaItems.
     */
    private Set<CapturedMedia> selectedItems;
    private GridLayout gridLayout;

    public MediaGridViewDialog(Collection<CapturedMedia> mediaItems, Mode mode) {
        super(ActivityRegistry.getCurrentInstance(), android.R.style.Theme_Dialog);

        this.selectedItems = new HashSet<>();
        this.mode = mode;
        this.mediaItems = mediaItems;

        // This must come before setContentView, which is called at the end of the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        gridLayout = new GridLayout(ActivityRegistry.getCurrentInstance());

        // The tile listeners read deleteSelectButton, which is assigned further down. That works
        // because taps can only happen after the constructor returns. The collection is expected
        // to be non-empty, because the column count comes from its size when it holds fewer than
        // three items.
        populateGridLayout();

        // Lets a grid taller than the dialog scroll vertically.
        ScrollView gridScrollView = new ScrollView(ActivityRegistry.getCurrentInstance());
        gridScrollView.addView(gridLayout);

        // build the title bar for the etc buttons
        LinearLayout boundingLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
        boundingLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams topLo = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout titleLayout = new RelativeLayout(ActivityRegistry.getCurrentInstance());
        titleLayout.setBackgroundColor(Color.DKGRAY);
        titleLayout.setPadding(3, 3, 3, 3);

        // The back icon follows the current skin's darkButtons setting.
        ImageButton backButton = AndroidButton.createImageButton(
                new Image(new Resource(AppContext.getCurrentSkin().darkButtons ? "back_up_dark.png" : "back_up.png")), null);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        RelativeLayout.LayoutParams backLo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayout.addView(backButton, backLo);

        String actionButtonImageName = (mode == Mode.DELETE)
                ? "camera_trash.png"
                : "camera_done_gray.png";

        deleteSelectButton = AndroidButton.createImageButton(new Image(new Resource(actionButtonImageName),
                        32, 32), null);
        // Hidden until the first tile is selected.
        deleteSelectButton.setVisibility(View.INVISIBLE);
        deleteSelectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mode == Mode.DELETE) {
                    // Removes through the iterator, so the collection is not changed while a
                    // for-each loop walks it.
                    Iterator<CapturedMedia> mediaItr = mediaItems.iterator();
                    while(mediaItr.hasNext()) {
                        CapturedMedia curMedia = mediaItr.next();
                        if(selectedItems.contains(curMedia)) {
                            mediaItr.remove();
                        }
                    }

                    // we deleted everything selected, now empty the set and
                    // hide the trash button.
                    selectedItems.clear();
                    deleteSelectButton.setVisibility(View.INVISIBLE);
                    // Once every item is gone the dialog closes and skips the rebuild.
                    if(mediaItems.isEmpty()) {
                        dismiss();
                        return;
                    }

                    // The rebuild reflows the remaining items into new tiles with unchecked
                    // checkboxes, which match the now-empty selection.
                    populateGridLayout();
                } else {
                    // SELECT mode: the dialog closes and the selection stays available through
                    // getSelectedMediaItems.
                    dismiss();
                }
            }
        });

        RelativeLayout.LayoutParams deleteSelectLo = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        deleteSelectLo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLayout.addView(deleteSelectButton, deleteSelectLo);
        boundingLayout.addView(titleLayout, topLo);

        // add the items to the main dlg.
        LinearLayout.LayoutParams centerLo = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boundingLayout.addView(gridScrollView, centerLo);

        setContentView(boundingLayout);
    }

    private void populateGridLayout() {
        // Drops the old tiles so a rebuild does not add duplicates.
        this.gridLayout.removeAllViews();

        // sizing the images based on the known resolution size of the screen
        Point screenSize = new Point();
        ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay().getSize(screenSize);
        int maxImageViewSize = GraphicsFactory.convertDipsToPixels(256);
        // The usable width is at most 768 dp, less three 10 dp margins. If the conversions give
        // 768, 30 and 192 pixels on a 720-pixel screen, desiredWidth = min(768, 690) = 690.
        int desiredWidth = Math.min(GraphicsFactory.convertDipsToPixels(768), screenSize.x - (GraphicsFactory.convertDipsToPixels(10) * 3));
        int minImgDimension = GraphicsFactory.convertDipsToPixels(192);

        // Integer division: 690 / 192 gives 3 columns at the 192 minimum size.
        int cols = desiredWidth / minImgDimension;
        int imgDimension = minImgDimension;
        // With fewer than three items there is one column per item, and the width is split between
        // them and capped at 256 dp. For example, 2 items give 690 / 2 = 345, which the cap then
        // reduces.
        if(mediaItems.size() < 3) {
            cols = mediaItems.size();
            imgDimension = desiredWidth / cols;

            // favor a square image, but do not blow up the image:
            imgDimension = Math.min(imgDimension, maxImageViewSize);
        } else if(cols < 3) {
            // A narrow screen still gets three columns, so tiles shrink below the minimum. For
            // example, 470 / 192 = 2 is raised to 3, and each tile gets 470 / 3 = 156.
            cols = 3;
            imgDimension = desiredWidth / 3;
        }

        // Both placeholder bitmaps are loaded once per rebuild and shared by every tile.
        android.graphics.Bitmap defaultVideoStrip = ((AndroidBitmap) GraphicsFactory.loadBitmapFromResource("video_strip.png",
                true)).getInnerBitmap();
        android.graphics.Bitmap defaultImagePH = ((AndroidBitmap) GraphicsFactory.loadBitmapFromResource("image_placeholder.png",
                true)).getInnerBitmap();

        List<ImageView> imageViews = new ArrayList<ImageView>();
        List<MediaGridViewThumbnailRetriever> imageRetrievers = new ArrayList<>();
        int idx = 0;
        for(final CapturedMedia mediaItem : mediaItems) {
            RelativeLayout mediaItemLayout = new RelativeLayout(ActivityRegistry.getCurrentInstance());

            ImageView imageView = new ImageView(ActivityRegistry.getCurrentInstance());
            // MATRIX scaling draws the bitmap through the view's image matrix, with no fitting to
            // the tile.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setAdjustViewBounds(false);
            imageView.setPadding(5, 5, 5, 5);

            // The retriever keeps this view and replaces the placeholder once its thumbnail is
            // loaded.
            imageRetrievers.add(new MediaGridViewThumbnailRetriever(imageView, mediaItem));

            imageView.setImageBitmap(defaultImagePH);
            imageViews.add(imageView);

            RelativeLayout.LayoutParams imgLo = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imgLo.addRule(RelativeLayout.CENTER_IN_PARENT);
            mediaItemLayout.addView(imageView, imgLo);

            final CheckBox checkBox = new CheckBox(ActivityRegistry.getCurrentInstance());
            // The checkbox starts hidden and is not clickable itself, so taps reach the tile's
            // listener, which toggles it.
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setClickable(false);

            RelativeLayout.LayoutParams cbLo = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cbLo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cbLo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mediaItemLayout.addView(checkBox, cbLo);

            // Anything that is not an image, including an item with no MIME type, gets a centred
            // video-strip overlay.
            if(mediaItem.getMimeType() == null || !mediaItem.getMimeType().startsWith("image")) { // just use an icon here
                ImageView videoIcon = new ImageView(ActivityRegistry.getCurrentInstance());
                videoIcon.setImageBitmap(defaultVideoStrip);
                RelativeLayout.LayoutParams vLo = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                vLo.addRule(RelativeLayout.CENTER_IN_PARENT);
                mediaItemLayout.addView(videoIcon, vLo);
            }

            mediaItemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View t) {
                    // Toggles first, then branches on the new state.
                    checkBox.setChecked(!checkBox.isChecked()); // toggle

                    if(checkBox.isChecked()) {
                        checkBox.setVisibility(View.VISIBLE);
                        selectedItems.add(mediaItem);
                    } else {
                        checkBox.setVisibility(View.INVISIBLE);
                        selectedItems.remove(mediaItem);
                    }

                    // The action button is shown exactly while the selection is non-empty.
                    if(selectedItems.isEmpty()) {
                        // dont show anything at all
                        deleteSelectButton.setVisibility(View.INVISIBLE);
                    } else {
                        deleteSelectButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = imgDimension;
            params.height = imgDimension;

            // Tiles are placed in row-major order. With 3 columns, index 4 lands in row 1, column
            // 1.
            int rowNum = (idx / cols);
            params.rowSpec = GridLayout.spec(rowNum, GridLayout.CENTER);
            params.columnSpec = GridLayout.spec(idx % cols, GridLayout.CENTER);
            gridLayout.addView(mediaItemLayout, params);

            idx++;
        }

        // kick off AsyncTasks to load the thumbnails:
        for(MediaGridViewThumbnailRetriever thumbRetriever : imageRetrievers) {
            // The loads start only after every tile has been added. doInBackground ignores the
            // argument passed here.
            thumbRetriever.execute("");
        }
    }

    /**
     * Returns the live set rather than a copy, so later taps and deletes change what the caller
     * holds.
     */
    public Collection<CapturedMedia> getSelectedMediaItems() {
        return this.selectedItems;
    }
}
