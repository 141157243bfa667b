package net.dorroria.ccps.media.v2.camera;

/**
 * Lists the device's cameras.
 */
public final class CameraFactory {

  private CameraFactory() {
  }

  /**
   * One camera per device camera id, in id order.
   */
  public static Camera[] getAvailableCameras() {
    Camera[] cameras = new Camera[android.hardware.Camera.getNumberOfCameras()];
    for (int i = 0; i < cameras.length; i++) {
      cameras[i] = new AndroidCamera1(i);
    }
    return cameras;
  }
}
