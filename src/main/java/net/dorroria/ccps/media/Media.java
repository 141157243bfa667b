/*
 * Base for a media item that wraps one file on disk. Subclasses supply metadata and MIME type,
 * while this class handles the file itself: it reads the file whole into memory, names its
 * thumbnail with a thumb_ prefix in the same folder, and copies file and thumbnail into another
 * directory, after which the item points at the copy. The absolute path doubles as the item's id.
 */
package net.dorroria.ccps.media;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileManager;

public abstract class Media {
	private java.io.File file;
    /**
     * Null until setDatabaseId is called.
     */
    private Integer databaseId;
    private String originalFilename;

	public Media(java.io.File file) {
		this.file = file;
	}
    
    public final void setDatabaseId(final int id) {
        databaseId = id;
    }
    
    public final Integer getDatabaseId() {
        return databaseId;
    }
    
	public abstract Map<String, String> getMetadata();
	public abstract String getMimeType();

	@ScriptCallable
	public java.io.File getFile() {
		return file;
	}

    public final byte[] getFileBytes() {
        byte[] result = null;

        if ((file != null) && file.exists()) {
            // The buffer is sized from the file length up front, so an empty file yields an empty
            // array, while a missing or null file yields null.
            result = new byte[(int) file.length()];

            BufferedInputStream fileStream = null;

            try {
                fileStream = new BufferedInputStream(new FileInputStream(file));

                int totalBytesRead = 0;
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full; a -1 means the file ended early.
                do {
                    final int bytesRead = fileStream.read(result, totalBytesRead, result.length - totalBytesRead);
                    if (bytesRead < 0) {
                        throw new IOException("Unexpected end of file: " + file);
                    }
                    totalBytesRead += bytesRead;
                } while (totalBytesRead < result.length);
            } catch (Exception e) {
                // On failure the error is logged and null is returned.
                LoggerFactory.IMPL.error(Media.class, e.getMessage(), e);
                result = null;
            } finally {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        LoggerFactory.IMPL.error(Media.class, e.getMessage(), e);
                    }
                }
            }
        }

        return result;
    }

    @ScriptCallable
    public String getFilename() {
        // Order of preference: the stored original name, then the current file's name, then null.
        return (originalFilename != null) ? originalFilename : ((file == null) ? (null) : (file.getName()));
    }

    @ScriptCallable
    public java.io.File getThumbnailFile() {
        return Media.getThumbnailFile(file);
    }

    public static java.io.File getThumbnailFile(final java.io.File mediaFile) {
        // For example, a/clip.3gp maps to a/thumb_clip.3gp.
        return (mediaFile != null) ? (new java.io.File(mediaFile.getParentFile(), "thumb_" + mediaFile.getName())) : (null);
    }

    @ScriptCallable
    public void copyDataToDirectory(final String targetDirectoryPath) {
        final java.io.File targetDir = new java.io.File(targetDirectoryPath);
        
        // Nothing is copied when the file's parent already equals the target; File.equals compares
        // the paths as written.
        if ((file == null) || !(file.getParentFile().equals(targetDir))) {
            if (!targetDir.isDirectory()) {
                targetDir.mkdirs();
            }
            
            final java.io.File thumbnailFile = getThumbnailFile();
            if ((thumbnailFile != null) && thumbnailFile.exists()) {
                FileManager.copyFileToDirectory(thumbnailFile, targetDir);
            }
            
            if ((file != null) && file.exists()) {
                FileManager.copyFileToDirectory(file, targetDir);
                // From here on getFile, getThumbnailFile and getId refer to the copy.
                file = new java.io.File(targetDir, file.getName());
            }
        }
    }
    
    public final String getId() {
        return getFile().getAbsolutePath();
    }

    @ScriptCallable
    public static Media mediaItemFromImageFile(String absoluteFilePath) {
        return new Image(new java.io.File(absoluteFilePath.replaceFirst("file://", "")));
    }


}
