package net.dorroria.ccps.geopackage.sync;

/**
 * This simple object wraps the bytes and text of a transmission.
 */
final class TransmissionWrapper {
    byte[] bytes;
    String str;

    /**
     * Leaves both fields null; callers in the package fill them in directly.
     */
    public TransmissionWrapper() {}

    /**
     * Construct a new instance with the given parameters.
     *
     * @param bytes The bytes to be sent.
     * @param str The accompanying text.
     */
    public TransmissionWrapper(byte[] bytes, String str) {
        this.bytes = bytes;
        this.str = str;
    }
}
