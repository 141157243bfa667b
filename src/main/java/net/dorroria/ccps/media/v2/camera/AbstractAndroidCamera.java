package net.dorroria.ccps.media.v2.camera;

import java.io.File;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.media.v2.AudioVisualizer;
import net.dorroria.ccps.script.FileManager;

public abstract class AbstractAndroidCamera implements Camera {
  
  /**
   * Resolved once when the class loads, so the current activity must already be registered before
   * any camera class is first used.
   */
  private static final File baseMediaDir = new File(ActivityRegistry.getCurrentInstance().getCacheDir(), "CameraV2Media");
  
  // Clear out any media left over from a previous run
  static {
    // Media from a previous run is removed only at class load, never again while the process
    // lives.
    if (baseMediaDir.isDirectory()) {
      FileManager.deleteRecursive(baseMediaDir);
    }
    baseMediaDir.mkdirs();
  }
  
  public static File getBaseMediaDir() {
    return baseMediaDir;
  }

  private File mediaDir;
  
  protected AudioVisualizer visualizer;

  /**
   * Creates a media storage directory for this camera inside the base media directory.
   * 
   * @param identifier name of the sub-directory
   */
  protected AbstractAndroidCamera(String identifier) {
    this.mediaDir = new File(getBaseMediaDir(), identifier);
    mediaDir.mkdirs();
  }
  
  protected final File createTempMediaFile(String extension) {
    // The UUID name keeps files from different captures from clashing; this only builds the path
    // and does not create the file.
    return new File(mediaDir, UUID.randomUUID().toString() + "." + extension);
  }
  
}
