/*
 * Holds mutable static username, password and host shared process-wide; FileDownloader's
 * connected-host downloads use HARDCODED_HOST as their target.
 */
package net.dorroria.ccps.http;

public final class BasicCredentials {

    public static String USERNAME;
    public static String PASSWORD;
    public static HttpHost HARDCODED_HOST = null;

    public static String getDeviceUsername() {
        return USERNAME != null ? USERNAME : null;
    }
}
