package net.dorroria.ccps.media.v2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.media.Audio;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.properties.PropertyManager;

import org.apache.commons.io.FileUtils;

/**
 Utility class for inserting and updating media item files in a location on
 the external storage filesystem, and telling the operating system's media
 scanner about them so they become visible to the user.
 <p>
 The user can configure the location where the files can be stored on the
 filesystem; the value is read in from the properties.
 */
public class CustomMediaStore {

    /**
     * Cached on first use, so the MEDIA_GALLERY_NAME property is read only once per process; later
     * changes to it are not picked up.
     */
    private static String publicMediaStore = null;

    /**
     * Returns the folder for subfolder under the public media root, creating it if needed. Returns
     * null if subfolder resolves outside the root (for example "../x"), cannot be resolved, or
     * cannot be created.
     */
    private static File getMediaStorageDirectory(String subfolder) {
        if(publicMediaStore == null) {
            publicMediaStore = PropertyManager.stringValueForKey("MEDIA_GALLERY_NAME");
        }

        File mediaRoot = Environment.getExternalStoragePublicDirectory(publicMediaStore);
        File mediaStorageDir = new File(mediaRoot, subfolder);
        try {
            // Canonical paths resolve ".." segments and symbolic links before the containment
            // test.
            if (! isWithin(mediaRoot, mediaStorageDir)) {
                Log.e(CustomMediaStore.class.getSimpleName(), "Subfolder is outside the media directory: " + subfolder);
                return null;
            }
        } catch (IOException e) {
            Log.e(CustomMediaStore.class.getSimpleName(), "Failed to resolve directory: " + subfolder, e);
            return null;
        }
        if (! mediaStorageDir.exists()) {
            if (! mediaStorageDir.mkdirs()) {
                Log.e(CustomMediaStore.class.getSimpleName(), "Failed to create directory: " + publicMediaStore);
                return null;
            }
        }

        return mediaStorageDir;
    }

    /**
     * True only when file is base itself or lies below it. The prefix ends with a separator so
     * that "/s/media2" is not counted as inside "/s/media".
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Returns file unchanged if it does not exist. Otherwise it adds " (n)" before the extension,
     * starting at 2, until a free name is found: "photo.jpg" becomes "photo (2).jpg", then "photo
     * (3).jpg"; "notes" becomes "notes (2)".
     */
    private static File ensureNotDuplicate(File file) {
        if(file.exists()) {

            String extension = null;
            String filepath = file.getAbsolutePath();
            String fileNoExtension = filepath;
            // Only the file name is tested for a dot, so the last dot found in the full path is
            // always inside the name, never in a parent folder.
            if(file.getName().contains(".")) {
                fileNoExtension = filepath.substring(0, filepath.lastIndexOf('.'));
                extension = filepath.substring(filepath.lastIndexOf('.'));
            }

            int count = 2;
            while(true) {
                String dupePath = fileNoExtension + " (" + (count++) + ")";
                if(extension != null) {
                    dupePath += extension;
                }
                file = new File(dupePath);
                if(!file.exists()) {
                    break;
                }
            }
        }

        return file;
    }

    /**
     Make a new entry on the filesystem (that the operating system process can
     view) for this media item. A copy is made at path assuming the media is
     stored in a folder keyed by the subfolder name (relative to the base path)
     and with the given filename.

     @param capturedMedia the media in the app to make available to user
     @param subfolder the subfolder name under the base dir to store the new media
     @param newFileName the new filename (relative to the path) to store the media

     @return the new file path on the filesystem for this item, or null if
             some error occurred.
     */
    @ScriptCallable
    public static final String insertMedia(CapturedMedia capturedMedia,
                                           String subfolder, String newFileName) throws IOException {
        String newPath = null;

        // Returns null and copies nothing for null input or for GalleryMedia items.
        if(capturedMedia != null && !(capturedMedia instanceof GalleryMedia)) {

            Media media = capturedMedia.getMedia();
            // The media type picks a type folder, so "proj" becomes "proj/Images". Media of any
            // other type goes straight into subfolder.
            if(media instanceof Image) {
                subfolder = subfolder + File.separator + "Images";
            } else if(media instanceof Video) {
                subfolder = subfolder + File.separator + "Video";
            } else if(media instanceof Audio) {
                subfolder = subfolder + File.separator + "Audio";
            }

            File mediaStorageDir = getMediaStorageDirectory(subfolder);
            if(mediaStorageDir != null) {
                // A null name falls back to the source file's own name.
                if(newFileName == null) {
                    newFileName = media.getFile().getName();
                }

                // The extension is added before the containment check, so the name that is checked
                // is exactly the name that gets written.
                newFileName = getFilenameWithExtension(media, newFileName);
                String path = mediaStorageDir.getPath();
                File mediaCopy = new File(path + File.separator + newFileName);
                // newFileName may contain separators or ".."; a name that escapes the folder
                // throws an exception rather than returning null.
                if(!isWithin(mediaStorageDir, mediaCopy)) {
                    throw new IOException("File name is outside the media directory: " + newFileName);
                }
                // An existing copy is never overwritten; the returned path carries any " (n)"
                // suffix.
                mediaCopy = ensureNotDuplicate(mediaCopy);
                FileUtils.copyFile(media.getFile(), mediaCopy);

                // The scan broadcast makes the copy visible in the device gallery. It needs a
                // current activity instance.
                Context context = ActivityRegistry.getCurrentInstance();
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(mediaCopy)));
                newPath = mediaCopy.getAbsolutePath();
            }
        }

        return newPath;
    }

    /**
     * Adds the MIME subtype when the name has no dot: "img_1" with "image/jpeg" becomes
     * "img_1.jpeg". A MIME type with no slash is appended whole. Any name that already contains a
     * dot, even "v1.2", is left unchanged.
     */
    private static String getFilenameWithExtension(Media media, String newFileName) {
        if(!newFileName.contains(".")) {
            String mimeType = media.getMimeType();
            String[] mtParts = mimeType.split("/");
            newFileName += "." + mtParts[mtParts.length - 1];
        }
        return newFileName;
    }

    /**
     Renames the filesystem copy of the media item to the filename given by
     the response, and tells the media scanner about the renamed file.

     @param insertMediaResponse the response holding the media and the new file name.
     @param subfolder the subfolder in the export dir where the copy is stored.

     @return the path to the renamed file, or null if the media directory
             could not be created.
     */
    @ScriptCallable
    public static final String updateMedia(GeoPackageFeatureWriter.InsertMediaResponse insertMediaResponse,
                                           String subfolder) throws IOException {

        String newPath = null;

        // The existing copy is expected to be named after the media's own file, inside the same
        // type folder that insertMedia uses.
        Media media = insertMediaResponse.media;
        if(media instanceof Image) {
            subfolder += File.separator + "Images";
        } else if(media instanceof Video) {
            subfolder += File.separator + "Video";
        } else if(media instanceof Audio) {
            subfolder += File.separator + "Audio";
        }

        File mediaStorageDir = getMediaStorageDirectory(subfolder);
        if(mediaStorageDir != null) {
            String oldFileName = media.getFile().getName();
            String path = mediaStorageDir.getPath();
            File oldMediaFile = new File(path + File.separator + oldFileName);
            // The target name comes from the response and is not deduplicated. FileUtils.moveFile
            // throws if newMediaFile already exists.
            File newMediaFile = new File(path + File.separator + getFilenameWithExtension(insertMediaResponse.media, insertMediaResponse.getFileName()));
            if(!isWithin(mediaStorageDir, newMediaFile)) {
                throw new IOException("File name is outside the media directory: " + insertMediaResponse.getFileName());
            }

            // If no old copy exists, nothing is moved or scanned, but the target path is still
            // returned.
            if(oldMediaFile.exists()) {
                FileUtils.moveFile(oldMediaFile, newMediaFile);

                // remove the old entry from the media provider
                ContentResolver contentResolver = ActivityRegistry.getCurrentInstance().getContentResolver();
                // The old Uri is removed from the media provider before the new file is scanned,
                // so the gallery does not keep an entry for a path that no longer exists.
                contentResolver.delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns.DATA + "=?",
                        new String[] { oldMediaFile.getAbsolutePath() });

                Context context = ActivityRegistry.getCurrentInstance();
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(newMediaFile)));
            }

            newPath = newMediaFile.getAbsolutePath();
        }

        return newPath;
    }

    /**
     Batch operation that accepts a mapping between an existing media file and a new
     filename. If the file exists at the original path, it will be moved, under the
     new filename, into the first subdirectory of the subfolder. For example:

     ```
     Map<String,String> renameMap = new HashMap<>();
     renameMap.put('config/yellow-snow-inspector-rocks/Images/img_1234', 'logo.png');
     ```

     In this case, if the original image exists, the image will be moved to
     a file named logo.png in that subdirectory.

     Only files that exist at their original path are moved and added to the
     returned map.

     @param subfolder The name of the project for the extension
     @param renameMap the map of filenames to rename

     @return the map of new filenames to the absolute paths of the moved files,
             or null if the map is empty or the media directory is unavailable.
     */
    @ScriptCallable
    public static Map<String,String> renameMedia(String subfolder,
                                                 Map<String,String> renameMap) throws IOException {
        if(renameMap == null || renameMap.isEmpty()) {
            return null;
        }

        Context context = ActivityRegistry.getCurrentInstance();
        File mediaStorageDir = getMediaStorageDirectory(subfolder);
        if(mediaStorageDir == null) {
            return null;
        }

        // Only the immediate subdirectories of the media folder are destinations; plain files in
        // it are ignored.
        List<File> dirFiles = new LinkedList<>();
        for(File file : mediaStorageDir.listFiles()) {
            if(file.isDirectory()) {
                dirFiles.add(file);
            }
        }

        // first create a unique prefix
        List<File> filesToRefresh = new LinkedList<>();
        // A random prefix keeps the temporary names from clashing with existing files or with any
        // target name.
        String prefix = UUID.randomUUID().toString() + "" + '-';

        // first rename to tmp files.
        Set<String> renameFiles = renameMap.keySet();

        // Every existing source is moved aside first. This way a target name that matches another
        // entry's source is neither overwritten nor given a " (n)" suffix because of a file that
        // is about to move away.
        for(String renameFile : renameFiles) {
            File src = new File(renameFile);
            if(src.exists()) {
                File tmp = new File(src.getParentFile(), prefix + src.getName());
                FileUtils.moveFile(src, tmp);
            }
        }

        // next move the tmp files to the dirs
        Map<String,String> returnMap = new HashMap<>();
        try {
            for(Map.Entry<String,String> renameFileEntry : renameMap.entrySet()) {
                String renameFile = renameFileEntry.getKey();
                String toName = renameFileEntry.getValue();

                // The source path does not depend on dirFile, so each entry goes into the first
                // directory in dirFiles. The order of listFiles is not guaranteed.
                for(File dirFile : dirFiles) {
                    File fromFile = new File(renameFile);
                    File source = new File(fromFile.getParentFile(), prefix + fromFile.getName());
                    if(source.exists()) {
                        File dest = new File(dirFile, toName);
                        if(!isWithin(dirFile, dest)) {
                            throw new IOException("File name is outside the media directory: " + toName);
                        }
                        dest = ensureNotDuplicate(dest);

                        FileUtils.moveFile(source, dest);
                        filesToRefresh.add(dest);
                        // Keyed by target name: if two entries share a toName, both files are moved
                        // (the second one as " (2)"), but only the last path is kept in the map.
                        returnMap.put(toName, dest.getAbsolutePath());
                        break;
                    }
                }
            }
        } finally {
            // Any temporary file that was not moved to a destination goes back to its source name.
            for(String renameFile : renameFiles) {
                File src = new File(renameFile);
                File tmp = new File(src.getParentFile(), prefix + src.getName());
                if(tmp.exists()) {
                    FileUtils.moveFile(tmp, ensureNotDuplicate(src));
                }
            }
        }

        // finally, tell the media store to update the new files:
        for(File refreshedFile : filesToRefresh) {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(refreshedFile)));
        }

        return returnMap;
    }

}
