/*
 * Describes one captured file, its thumbnail and its MIME type, and turns it into an Image, Video
 * or Audio object. For images, getMetadata reads location, date and orientation from the file when
 * asked. getMedia picks the media class by MIME type, writes a rotated copy of images whose
 * orientation needs it, and copies the thumbnail to the location the new media expects. Equality
 * and hashing depend only on the media file.
 */
package net.dorroria.ccps.media.v2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.media.Audio;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EnvironmentFactory;

public class CapturedMedia {

    private File mediaFile;
    private File mediaThumb;
    private String mimeType;
    public MediaMetadata metadata = new MediaMetadata();
    private boolean metadataPopulated = false;
    
    public byte[] original;
    
    public CapturedMedia(File mediaFile, File mediaThumb, String mimeType) {
        this.mediaFile = mediaFile;
        this.mediaThumb = mediaThumb;
        this.mimeType = mimeType;
    }
    
    /**
     * Also records the pixel size in metadata; getMetadata never overwrites these fields.
     */
    public CapturedMedia(File mediaFile, File mediaThumb, String mimeType, int width, int height) {
        this.mediaFile = mediaFile;
        this.mediaThumb = mediaThumb;
        this.mimeType = mimeType;
        this.metadata.width = width;
        this.metadata.height = height;
    }
    
    @ScriptCallable
    public File getMediaFile() {
        return this.mediaFile;
    }
    
    /**
     * Decodes the thumbnail from disk on each call.
     */
    public Bitmap getThumbnailBitmap() {
        return GraphicsFactory.decodeFile(mediaThumb.getAbsolutePath());
    }
    
    @ScriptCallable
    public String getMimeType() {
        return this.mimeType;
    }
    
    @ScriptCallable
    public MediaMetadata getMetadata() {
        if (!metadataPopulated) {
        	MediaMetadata metadata = this.metadata;
            File mediaFile = this.mediaFile;
            if (mimeType.startsWith("image")) {
                /* 
                 * Pull additional information for photos.
                 */
                ImageMetadataProvider provider = MetadataProviderFactory.createImageMetadataProvider(mediaFile);
                float[] latLong = new float[2];
                if (provider.getLatLong(latLong)) {
                    metadata.location = new Point(SRS.EPSG4326, latLong[1], latLong[0]);
                }
                String date = provider.getDate();
                // Missing or blank dates are skipped. The pattern expects year, month and day
                // separated by colons, then a space and the time.
                if (date != null && !date.trim().equals("") ) {
                    SimpleDateFormat format = 
                    		new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    // A date that fails to parse leaves metadata.date as it was.
                    try {
                        metadata.date = 
                                format.parse(date);
                    } catch (Throwable t) {
                    	/*
                    	 * If we had an exception, most likely we weren't able to parse the date, this is OK
                    	 */
                    }
                }
                if (provider.getExifOrientation() != null) {
                    metadata.orientation = Integer.valueOf(provider.getExifOrientation());
                }
            }
        }
        return this.metadata;
    }
    
    @ScriptCallable
    public Point getLocation() {
        // A location already in metadata is used without reading the file; otherwise getMetadata
        // tries to fill it in.
        Point p = (Point)metadata.getLocation();
        if (p == null) {
            p = (Point)this.getMetadata().getLocation();
        }
        return p;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only mediaFile feeds the hash, matching equals, so two items with the same file are
        // equal whatever their thumbnail or MIME type.
        result = prime * result + ((mediaFile == null) ? 0 : mediaFile.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // CapturedMedia.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CapturedMedia other = (CapturedMedia) obj;
        if (mediaFile == null) {
            if (other.mediaFile != null) {
                return false;
            }
        } else if (!mediaFile.equals(other.mediaFile)) {
            return false;
        }
        return true;
    }
    
	@ScriptCallable
	public Media getMedia() {
		Media media;
		/*
		 * Images with an EXIF orientation other than 0 or 1 are rotated and
		 * written out to a new file so that they display the right way up.
		 */
		if (getMimeType() != null && getMimeType().startsWith("video")) {
			media = new Video(getMediaFile(), getMimeType());
		} else if (getMimeType() != null && getMimeType().startsWith("audio")) {
			media = new Audio(getMediaFile(), getMimeType());
		} else {
			media = new Image(getMediaFile(), getMimeType());
			String orientation = media.getMetadata().get("Orientation");
			// A missing Orientation entry also passes this test, so the containsKey check below
			// decides whether the image is actually rotated.
			if (!"0".equals(orientation) && !"1".equals(orientation)) {  // anything but 0 or 1, we have to rotate the image 
				Image image = (Image)media;
				if (image.getMetadata().containsKey("Orientation")) {
					int exifOrientation = Integer.valueOf(image.getMetadata().get("Orientation"));
					/*
					 * Read the image into a bitmap using the standard datatype-technology agnostic functions,
					 * then rotate it using the EXIF information, then write out a new version to a new media file
					 */
                    File sourceFile = image.getFile();
                    Bitmap bmp = GraphicsFactory.decodeFile(sourceFile.getAbsolutePath());
                    Bitmap bout = GraphicsFactory.rotateExif(bmp, exifOrientation);
					// The rotated copy gets a random name in the CameraV2Media cache folder, which
					// is created if absent; the source file stays in place.
					File f = new File(EnvironmentFactory.getCacheDirectory() + "/CameraV2Media", UUID.randomUUID().toString());
					if (! f.getParentFile().exists()) f.getParentFile().mkdirs();
					String mimeType = image.getMimeType();
                    GraphicsFactory.saveBitmap(bout, mimeType, f, sourceFile);
                    // Both bitmaps are recycled only after the rotated image has been saved.
                    bmp.recycle();
                    bout.recycle();
                    // From here on the media refers to the rotated copy instead of the captured
                    // file.
                    media = new Image(f, mimeType);
				}
			}
		}
		File thumbFile = media.getThumbnailFile();
		// Copies this item's thumbnail to the thumbnail location reported by the media being
		// returned, whichever branch created it.
		FileManager.copyFile(mediaThumb, thumbFile);
		return media;

	}
}
