/*
 * Represents one media file attached to an inspection item, with getters and setters that scripts
 * can call. It turns the item's ids and the file into multipart form parts for upload. It can
 * shrink an image into a new JPEG that replaces the current file. It can also record the file's
 * path and later reload the media from that path. The shared state is fileData, which
 * downsizeImageToMax and pullFromCache replace and which the other file methods read.
 */
package net.dorroria.ccps.script;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.http.multipart.InputStreamMultipartContent;
import net.dorroria.ccps.http.multipart.MultipartContent;
import net.dorroria.ccps.http.multipart.StringMultipartContent;
import net.dorroria.ccps.json.ContainsMultipartData;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.util.ErrorLogger;

public class SPMediaItem implements ContainsMultipartData {

    @ScriptCallable
    public static SPMediaItem createNewMediaItem() {
        return new SPMediaItem();
    }

    @ScriptCallable
    public String getImageId() {
        return imageId;
    }

    @ScriptCallable
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    @ScriptCallable
    public String getFileTypeId() {
        return fileTypeId;
    }

    @ScriptCallable
    public void setFileTypeId(String fileTypeId) {
        this.fileTypeId = fileTypeId;
    }

    @ScriptCallable
    public String getInspectionId() {
        return inspectionId;
    }

    @ScriptCallable
    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    @ScriptCallable
    public String getItemId() {
        return itemId;
    }

    @ScriptCallable
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @ScriptCallable
    public String getDeficiencyId() {
        return deficiencyId;
    }

    @ScriptCallable
    public void setDeficiencyId(String deficiencyId) {
        this.deficiencyId = deficiencyId;
    }

    @ScriptCallable
    public String getFileName() {
        return fileName;
    }

    @ScriptCallable
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @ScriptCallable
    public String getCacheLoc() {
        return cacheLoc;
    }

    @ScriptCallable
    public void setCacheLoc(String cacheLoc) {
        this.cacheLoc = cacheLoc;
    }

    @ScriptCallable
    public void setFileData(Media fileData) {
        this.fileData = fileData;
    }

    @ScriptCallable
    public String getFileString() {
        // Builds a file-scheme URI string from the current media file; this throws if fileData is
        // null.
        return Uri.fromFile(fileData.getFile()).toString();
    }


    @Override
    @ScriptCallable
    public HashMap<String, MultipartContent> getMultpartData() {
        // If an id is null, its toString throws; the catch below logs the error, and whatever
        // parts were added before that point are still returned.
        HashMap<String, MultipartContent> map = new HashMap<>();
        try {
            map.put("inspectionId", new StringMultipartContent(inspectionId.toString()));
            map.put("itemId", new StringMultipartContent(itemId.toString()));
            map.put("inspectedEquipmentDeficiencyId", new StringMultipartContent(deficiencyId.toString()));
            map.put("fileTypeId", new StringMultipartContent(fileTypeId.toString()));

            Uri fileURI = Uri.fromFile(fileData.getFile());
            // The stream is opened through the current activity's content resolver and is not
            // closed here; it is handed to the multipart wrapper below to be read during the
            // transfer.
            InputStream inputStream = ActivityRegistry.getCurrentInstance().getContentResolver().openInputStream(fileURI);

            // put the media in wrapper that will do the actual transfer.
            map.put("mediaFile", new InputStreamMultipartContent(fileData.getMimeType(), inputStream, fileData.getFile().getName()));

        } catch (Exception ex) {
            ErrorLogger.getInstance().logErrorShowAlert(SPMediaItem.class, "Error occured in getMultpartData", ex);
        }
        return map;
    }

    /**
     * Returns the thumbnail's absolute path, or null when there is no media or no thumbnail.
     */
    @ScriptCallable
    public String getThumbnail() {

        // those either won't have a file yet, or won't ever have one.
        if (fileData == null || fileData.getThumbnailFile() == null) return null;

        File thumbFile = fileData.getThumbnailFile();

        return thumbFile.getAbsolutePath();
    }


    @ScriptCallable
    public void downsizeImageToMax(int maxWidth, int maxHeight) {

        // Declared outside the try so the outer finally can close it on every path.
        FileInputStream fIn = null;

        // Both ratios default to 1, so a side with no positive limit never constrains the scale.
        double widthRatio = 1f, heightRatio = 1f;

        try {
            fIn = new FileInputStream(fileData.getFile());

            AndroidBitmap bitmap = new AndroidBitmap(BitmapFactory.decodeStream(fIn));

            // The cast to double avoids integer division, which would make 1000 / 4000 equal 0
            // instead of 0.25.
            if (maxWidth > 0) widthRatio = (double) maxWidth / bitmap.getWidth();
            if (maxHeight > 0) heightRatio = (double) maxHeight / bitmap.getHeight();

            // Taking the smaller ratio keeps the aspect ratio and fits both limits. A limit of
            // zero or less leaves that side's ratio at 1, so it does not constrain. For example,
            // 4000x3000 with a 1000x1000 limit gives ratios 0.25 and 0.333; 0.25 wins, giving
            // 1000x750. A ratio above 1 is capped at 1, so the image is never enlarged.
            double ratio = Math.min(1d, widthRatio > heightRatio ? heightRatio : widthRatio);

            // The int cast truncates, so 3000 * 0.25 gives exactly 750, but a fractional result is
            // rounded down.
            int newWidth = (int) (bitmap.getWidth() * ratio);
            int newHeight = (int) (bitmap.getHeight() * ratio);

            AndroidBitmap scaledBitmap = (AndroidBitmap) GraphicsFactory.createScaledBitmap(
                    bitmap, newWidth, newHeight, true);

            // The new file goes in the same directory as the current file, with a random UUID
            // name, so it cannot overwrite the original.
            File newFile = new File(fileData.getFile().getParentFile() + "/" + UUID.randomUUID().toString() + ".jpg");

            try {
                FileOutputStream fOut = new FileOutputStream(newFile);

                try {
                    // Encodes at JPEG quality 60; a false return means nothing usable was written,
                    // and the throw sends it to the cleanup catch.
                    if (scaledBitmap.getInnerBitmap().compress(Bitmap.CompressFormat.JPEG, 60, fOut)) {
                        File oldFile = fileData.getFile();
                        // From this point fileData points at the new JPEG, so every later call
                        // uses the resized image.
                        fileData = new Image(newFile);
                        // from here on the old file is the one to clean up
                        newFile = oldFile;
                        // The old file is deleted right away. If fOut.close then throws, the catch
                        // deletes the old file again rather than the new JPEG that fileData now
                        // uses.
                        oldFile.delete();
                    } else {
                        throw new Exception("Failed to save the image as a JPEG");
                    }
                } finally {
                    fOut.close();
                }

            } catch (Throwable th) {
                // Before the swap, this removes the partial or failed JPEG; the original media is
                // left untouched.
                newFile.delete();
                ErrorLogger.getInstance().logErrorShowAlert(SPMediaItem.class, "Error occured in downsizeImageByRatio", th);
            }

        } catch (FileNotFoundException ex) {
            // Only the input file failing to open lands here; failures during resizing are caught
            // by the inner handler.
            ErrorLogger.getInstance().logErrorShowAlert(SPMediaItem.class, "Error occured in downsizeImageByRatio", ex);
        } finally {
            try {
                // Closing the input can fail on its own, so it gets its own handler and never
                // hides an earlier error.
                if (fIn != null) fIn.close();
            } catch (IOException ex) {
                ErrorLogger.getInstance().logErrorShowAlert(SPMediaItem.class, "Error occured in downsizeImageByRatio", ex);
            }
        }
    }

    @ScriptCallable
    public void pushToCache() {
        // Only the path is recorded; no copy of the file is made.
        cacheLoc = fileData.getFile().getAbsolutePath();
        Log.i(SPMediaItem.class.getSimpleName(), "cacheLocation = '" + cacheLoc + "'");
    }

    @ScriptCallable
    public void pullFromCache() {
        try {
            // The media is rebuilt as an image from the recorded path, and the file name is reset
            // to match it. If any step throws, the error is logged with an alert, and the steps
            // already done are kept.
            fileData = Media.mediaItemFromImageFile(cacheLoc);
            setFileName(fileData.getFile().getName());
            FileManager.deleteFile(cacheLoc);
        } catch (Exception e) {
            ErrorLogger.getInstance().logErrorShowAlert(SPMediaItem.class, "Error occured in pullFromCache", e);
        }
    }

    private String imageId;
    private String fileTypeId;

    // fields for multi-part sending
    private String inspectionId;
    private String itemId;
    private String deficiencyId;
    private String fileName;

    // the file path, for storing in the cache
    private String cacheLoc;

    /**
     * The current media, replaced by downsizeImageToMax and pullFromCache. Only getThumbnail
     * checks it for null before using it.
     */
    private Media fileData;
}
