/*
 * Base for script-callable large downloads. The instance overloads funnel into the subclass's
 * _downloadFile. The static overloads first build a downloader through HttpClientFactory from a
 * callback id and deploy directory.
 */
package net.dorroria.ccps.http;

import net.dorroria.ccps.ScriptCallable;

public abstract class LargeFileDownloader {

    protected boolean fileDownloadedSuccessfully = false;
    protected String callBackFunctionId = null;
    
    protected String location = null;
    
    protected String downloadedPackageUriString = null;

    public LargeFileDownloader(String callBackFunctionId, String location) {
        this.callBackFunctionId = callBackFunctionId;
        this.location = location;
    }

    @ScriptCallable
    public void downloadFile(String url) throws Exception{

        // Passes null as the location rather than the location field, and turns basic credentials
        // off.
        downloadFile(url, false, null);

    }

    @ScriptCallable
    public void downloadFile(String url, boolean useBasicCredentials, String location) throws Exception{

        _downloadFile(url, useBasicCredentials, location);

    }

    @ScriptCallable
    public static void downloadFile(String url, String callBackFunctionId, boolean useBasicCredentials, String location) throws Exception {
        downloadFile(url, callBackFunctionId, useBasicCredentials, location, null);
    }
    
    @ScriptCallable
    public static void downloadFile(String url, String callBackFunctionId, boolean useBasicCredentials, String location, String deployDirectory) throws Exception {
        // A new downloader is built on every call; location goes to the download itself, while
        // deployDirectory goes to the factory.
        HttpClientFactory.createLargeFileDownloader(callBackFunctionId, deployDirectory).downloadFile(url, useBasicCredentials, location);
    }

    protected abstract void _downloadFile(String url, boolean useBasicCredentials, String location) throws Exception;

}
