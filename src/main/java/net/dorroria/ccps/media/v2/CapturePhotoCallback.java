package net.dorroria.ccps.media.v2;

/**
 * Called when the shutter fires and with the taken photo wrapped as CapturedMedia.
 */
public interface CapturePhotoCallback {
    public void onShutter();

    public void photoCaptured(CapturedMedia photo);
}
