/*
 * Holds identifying strings for a device, set once in the constructor; only the device ID has a
 * getter.
 */
package net.dorroria.ccps.hardware;

import java.util.Arrays;
import java.util.List;

public final class DeviceInfo extends Hardware {
    /**
     * Column names in the same order as the constructor parameters, with the ID first.
     */
    private static List<String> CSV_HEADER = Arrays.asList(
            "DeviceId",
            "Device",
            "Manufacturer",
            "Model",
            "Product");

    private String device;
    private String manufacturer;
    private String model;
    private String product;
    private String deviceID;

    private String smsString = null;
    private String htmlString = null;

    public DeviceInfo(final String pDeviceID, final String pDevice, final String pManufacturer, final String pModel, final String pProduct) {
        this.deviceID = pDeviceID;
        this.device = pDevice;
        this.manufacturer = pManufacturer;
        this.model = pModel;
        this.product = pProduct;
    }

    public final String getDeviceID() {
        return deviceID;
    }

}
