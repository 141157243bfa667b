/*
 * Loads one media item's thumbnail off the UI thread, rotates it to match the EXIF orientation
 * when the metadata has one, and sets the result on the given image view.
 */
package net.dorroria.ccps.media.v2;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;

public final class MediaGridViewThumbnailRetriever extends AsyncTask {

    private ImageView imageView;
    private CapturedMedia mediaItem;

    @Override
    protected Object doInBackground(Object... params) {
        // The result is cast to AndroidBitmap; GalleryMedia returns that type.
        AndroidBitmap thumbnail = (AndroidBitmap) mediaItem.getThumbnailBitmap();
        thumbnail = mediaItem.getMetadata().orientation != null ? // need to rotate the image based on EXIF metadata.
                (AndroidBitmap) GraphicsFactory.rotateExif(thumbnail, mediaItem.getMetadata().orientation) :
                thumbnail;
        return thumbnail.getInnerBitmap();
    }

    protected void onPostExecute(Object result) {
        Bitmap imageResult = (Bitmap) result;
        // onPostExecute runs on the UI thread, so the view can be updated here.
        imageView.setImageBitmap(imageResult);
    }

    public MediaGridViewThumbnailRetriever(ImageView imageView, CapturedMedia mediaItem) {
        this.imageView = imageView;
        this.mediaItem = mediaItem;
    }
}
