package net.dorroria.ccps.media.metadata;

import java.io.File;

import net.dorroria.ccps.hardware.location.Location;

/**
 * Abstract class for extracting metadata from image files.
 */
public abstract class ImageMetadataProvider {
    /**
     * The file every getter and copyMetadata read from. It is final, so each image needs its own
     * provider. getLatLong leaves its float[2] untouched when it returns false, so callers should
     * preset the array to a fallback value before calling it.
     */
    protected final File file;

    /**
     * Creates a new ImageMetadataProvider for <b>file</b>.
     * 
     * @param file
     *            the file to use.
     */
    public ImageMetadataProvider(File file) {
        // Stored as given. No check is made here that the file is non-null or exists.
        this.file = file;
    }

    /**
     * Passes an array of two floating point numbers into this method. The first cell in the array
     * will be the GPS latitude. The second cell in the array will be the GPS longtitude. There will
     * be no modifications to nullArray unless GPS data exists.
     * 
     * @param nullArray
     *            an array of two floats to be filled with GPS data, if it exists.
     * @return true is GPS data has been populated, false otherwise.
     */
    public abstract boolean getLatLong(float[] nullArray);

    /**
     * Retrieves the altitude.
     * 
     * @return the altitude.
     */
    public abstract double getAltitude();

    /**
     * Retrieve the camera make, such as "Canon", "Sony", etc..
     * 
     * @return the make of the camera that took this picture.
     */
    public abstract String getCameraMake();

    /**
     * Retrieve the camera model, such as "Sony W330", etc..
     * 
     * @return the model of the camera that took this picture.
     */
    public abstract String getCameraModel();

    /**
     * Retrieve the date/time string representation of when the picture was
     * taken.
     *
     * @return the date and time this picture was taken.
     */
    public abstract String getDate();

    /**
     * Retrieve the orientation as an integer, in one of eight directions.
     * 
     * @return the orientation as an integer. "1" is standard horizontal / no
     *         rotation, "2" is flipped horizontally, "3" is rotated 180
     *         degrees, "4" is flipped vertically, "5" is rotated 90 degrees CCW
     *         and flipped vertically, "6" is rotated 90 degrees CCW, "7" is
     *         rotated 90 degrees CCW and flipped horizontally, "8" is rotated
     *         90 degrees CW.
     */
    public abstract String getExifOrientation();

    /**
     * Retrieves the GPS altitude reference.
     * 
     * @return the altitude reference.
     */
    public abstract Integer getAltitudeRef();

    /**
     * Retrieve the aperture (F stop) as a string.
     * 
     * @return the aperture of the camera, in the form "F/#.#"
     */
    public abstract String getAperture();

    /**
     * Retrieve the exposure time (time shutter is open) as a rational string,
     * such as "1/200" or "1/3000".
     * 
     * @return the exposure time as a string.
     */
    public abstract String getExposureTime();

    /**
     * Retrieve the ISO speed rating as a string, such as "50" or "400"
     * 
     * @return the ISO speed as a string.
     */
    public abstract String getIso();

    /**
     * Retrieve the GPS date as a string in the format "YYYY:MM:DD".
     * 
     * @return the GPS date as a string.
     */
    public abstract String getGpsDate();

    /**
     * Retrieve the GPS time as a string in the format "HH:MM:SS GMT"
     * 
     * @return the GPS time as a string.
     */
    public abstract String getGpsTime();

    /**
     * Retrieves the value indicating the whether or not the flash was fired.
     * 
     * @return Will be either '0' is no flash was fired or '1' if the flash was
     *         fired.
     */
    public abstract Integer getFlash();

    /**
     * Retrieve the height of the image in pixels as a string
     * 
     * @return the height as a string.
     */
    public abstract String getImageHeight();

    /**
     * Retrieves the width of the image in pixels as a string.
     * 
     * @return the width as a string.
     */
    public abstract String getImageWidth();

    /**
     * Retrieves the GPS processing method, which is either "GPS" or
     * "Cell Network"
     * 
     * @return Stores the GPS processing method, which is either "GPS" or "Cell
     *         Network".
     */
    public abstract String getGpsProcessingMethod();

    /**
     * Returns the focal length (lens size) of the camera in millimeters as a
     * double
     * 
     * @return focal length as a double. "0" if no focal length.
     */
    public abstract double getFocalLength();

    /**
     * Retrieves the white balance that was set for this picture.
     * 
     * @return either 0 (Auto white balance) or 1 (Manual), for white balance.
     */
    public abstract Integer getWhiteBalance();

    /**
     * adds GPS metadata to the passed image
     * 
     * @param location
     *            the location object to pull location and time from
     * @param metaByteArray
     *            the byte array on which the metadata should be added
     * @param width
     *            width of the image
     * @param height
     *            height of the image
     * @param direction
     *            direction from GPS
     */
    public abstract void addGPSMetadata(Location location, byte[] metaByteArray, Integer width,
            Integer height, Integer direction);

    /**
     * Copies the metadata of this provider's file.
     * 
     * @param inFile
     * @param width
     * @param height
     */
    public abstract void copyMetadata(File inFile, String width, String height);
}
