/*
 * Describes a request to capture or pick media on the device: how many images, videos and audio
 * clips to fetch, whether capture is automatic, which camera to use, whether picking or file
 * selection is wanted, and filters for the file selector. Results are recorded through
 * addFetchedFile, and subclasses implement fetchComplete. The reset methods clear single flags,
 * and fetchMedia is a static helper that moves a picked file, with its thumbnail, into a target
 * directory.
 */
package net.dorroria.ccps;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.script.FileManager;

/**
 * contains information on what should be fetched from the device.
 *
 */
public abstract class FetchDescriptor implements Serializable {
    /**
     * A fixed id keeps serialized instances loadable after compatible changes; changing it makes
     * stored forms unreadable.
     */
    private static final long serialVersionUID = 2896773464731814636L;

    public boolean autoCaptureImages;
    private int imageDelay = 0;
    public int imagesToFetch = 0;
    private boolean isPhotoUsingFrontFacingCamera = false;
    private Integer maxVideoLength = 0;
    public int videosToFetch = 0;
    private boolean isVideoUsingFrontFacingCamera = false;
    private Integer maxAudioLength = 0;
    public int audiosToFetch = 0;
    /**
     * Audio capture defaults to automatic, while automatic image and video capture default to
     * false.
     */
    public boolean autoCaptureAudio = true;
    public boolean autoCaptureVideo;
    private boolean mapScreenshotRequired;
    /**
     * Holds URIs in the order they were added, duplicates included.
     */
    protected List<String> fetchedFileUris = new ArrayList<String>();
	public boolean pickImage;
	public boolean pickMultipleImages;
	public boolean pickVideo;
	public boolean pickMultipleVideos;
	public boolean isFileSelector = false;
	
	/**
	 * Contains the fetched files names and types indexed by their file URIs
	 */
	protected Map<String,List<String>> nameTypeMap = new HashMap<String,List<String>>();
	public String fileFilterAcceptRegex = null;
	public String folderFilterAcceptRegex = null;
	public String lastOpenedDirectory = null;
	
	public final int getImageDelay() {
        return imageDelay;
    }

    public final int getImagesToFetch() {
        return imagesToFetch;
    }

    public final void setImagesToFetch(int imagesToFetch) {
        this.imagesToFetch = imagesToFetch;
    }

    public final boolean isAutoCaptureImages() {
        return autoCaptureImages;
    }

    public final int getVideosToFetch() {
        return videosToFetch;
    }

    public final void setVideosToFetch(int videosToFetch) {
        this.videosToFetch = videosToFetch;
    }

    public final Integer getMaxVideoLength() {
        return maxVideoLength;
    }

    public final int getAudiosToFetch() {
        return audiosToFetch;
    }

    public final void setAudiosToFetch(int audiosToFetch) {
        this.audiosToFetch = audiosToFetch;
    }

    public final Integer getMaxAudioLength() {
        return maxAudioLength;
    }

    public final boolean isAutoCaptureAudio() {
        return autoCaptureAudio;
    }

    public final boolean isMapScreenshotRequired() {
        return mapScreenshotRequired;
    }

    public final void resetMapScreenshotRequired() {
        mapScreenshotRequired = false;
    }

    public final boolean isAutoCaptureVideo() {
        return autoCaptureVideo;
    }

    public final void addFetchedFile(String fileUri) {
        fetchedFileUris.add(fileUri);
    }
    
    /**
     * A repeated URI appears twice in the list but has one map entry with the latest name and
     * type, stored as a fixed-size list of name then type.
     */
    public final void addFetchedFile(String fileUri, String name, String type) {
        addFetchedFile(fileUri);
        nameTypeMap.put(fileUri, Arrays.asList(name, type));
    }
    
    public final boolean isPhotoUsingFrontFacingCamera() {
        return isPhotoUsingFrontFacingCamera;
    }

    public final boolean isVideoUsingFrontFacingCamera() {
        return isVideoUsingFrontFacingCamera;
    }
    
    public final boolean isPickImage() {
		return pickImage;
	}
    
    public final void resetPickImage() {
        pickImage = false;
	}
    
    public final boolean isPickMultipleImages() {
		return pickMultipleImages;
	}
    
    public final boolean isPickVideo() {
		return pickVideo;
	}
    
    public final void resetPickVideo() {
        pickVideo = false;
	}
    
    public final boolean isPickMultipleVideos() {
		return pickMultipleVideos;
	}
    
    public final boolean isFileSelector() {
		return isFileSelector;
	}
    
    public final void resetFileSelector() {
        isFileSelector = false;
	}

    public final String getFileFilterAcceptRegex() {
		return fileFilterAcceptRegex;
	}
    
    public final String getFolderFilterAcceptRegex() {
		return folderFilterAcceptRegex;
	}
    
    public static String fetchMedia(String pickedMediaUri, String targetDirectory) {
    	String pickedMediaPath = pickedMediaUri.replace("file://", "");
    	// With no target directory the stripped path is returned and nothing is moved.
    	if (targetDirectory != null) {
    		File targetDir = new File(targetDirectory);
    		
    		if (!targetDir.isDirectory()) {
    			targetDir.mkdirs();
    		}
    		File pickedMedia = new File(pickedMediaPath);
    		// The result is the absolute path of the file that FileManager returns after the move.
    		pickedMediaPath = FileManager.moveFileToDirectory(pickedMedia, targetDir).getAbsolutePath();
    		// move the thumbnail as well, if there is one
    		File thumbnail = new File(pickedMedia.getParentFile(), "thumb_" + pickedMedia.getName());
    		// The thumbnail is looked for beside the original as "thumb_" plus its name, e.g.
    		// "/sdcard/thumb_a.jpg", and is moved only if it exists.
    		if (thumbnail.exists())
    			FileManager.moveFileToDirectory(thumbnail, targetDir);
    			
    	}
    	return pickedMediaPath;
    }
    
    /**
     * Each subclass decides what happens once fetching finishes; the fetched URIs and names are in
     * the protected fields.
     */
    public abstract void fetchComplete();
    
    public final String getLastOpenedDirectory() {
		return lastOpenedDirectory;
	}
}
