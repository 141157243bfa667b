/*
 * Wraps a media item that is already in the device's media provider, keyed by its provider row id
 * and the date it was added. Items sort newest first, and thumbnails are fetched from the provider
 * by that id. insertMedia in CustomMediaStore skips these items and returns null.
 */
package net.dorroria.ccps.media.v2;

import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.util.Date;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Bitmap;

public final class GalleryMedia extends CapturedMedia implements Comparable {
    /**
     * Provider row id, passed to the thumbnail lookups in getThumbnailBitmap.
     */
    private int imageId;
    private Date dateAdded;

    /**
     * Compares the other item's date against this one's, so later dates sort first. The argument
     * must be a GalleryMedia, and both items need a non-null date.
     */
    public final int compareTo(Object o) {
        GalleryMedia other = (GalleryMedia) o;
        return other.dateAdded.compareTo(dateAdded);   //reverse order
    }

    public GalleryMedia(File mediaFile, int imageId, String mimeType, Date date) {
        // Gives no thumbnail file.
        this(mediaFile, null, mimeType, imageId, date);
    }

    public GalleryMedia(File mediaFile, File mediaThumb, String mimeType, int imageId, Date date) {
        super(mediaFile, mediaThumb, mimeType);
        this.imageId = imageId;
        this.dateAdded = date;
    }

    public final Bitmap getThumbnailBitmap() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // 16 KiB scratch buffer for the decoder.
        opts.inTempStorage = new byte[16 * 1024];

        android.graphics.Bitmap retval;
        // An image MIME type uses the image thumbnail table; anything else, including a null type,
        // uses the video table.
        if (getMimeType() != null && getMimeType().startsWith("image")) {
            retval = MediaStore.Images.Thumbnails.getThumbnail(ActivityRegistry.getCurrentInstance().getContentResolver(),
                    imageId, MediaStore.Images.Thumbnails.MINI_KIND, opts);
        } else {
            retval = MediaStore.Video.Thumbnails.getThumbnail(ActivityRegistry.getCurrentInstance().getContentResolver(),
                    imageId, MediaStore.Video.Thumbnails.MINI_KIND, opts);
        }
        return new AndroidBitmap(retval);
    }

    protected final int getImageId() {
        return imageId;
    }

}
