package net.dorroria.ccps.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.util.StringUtils;

public class FileDownloader {

    private static HashMap<File, String> filesDownloading;

    private final static Logger LOG = LoggerFactory.IMPL;
    private final static HashMap<String, Long> ERROR_CACHE = new HashMap<String, Long>();

    /**
     * Returns true if the specified location generates a file that exists on the local filesystem.
     * @param filePath	Location being checked
     * @return Whether or not the file exists
     */
    public static boolean isFileExists(String filePath){
    	return new File(filePath).exists();
    }

    /**
     * Downloads a file from the specified location.  Immediately saves the file to the
     * specified directory with the specified filename.
     *
     * @param url	Location of resource to download
     * @param dir Location to save downloaded resource
     * @param filename	What to name the downloaded file
     * @return Handle to downloaded file
     * @throws HttpClientException An HTTP failure occurred
     * @throws IOException File system failure while saving file or an invalid directory was given.  Example
     * invalid directory would be if the location is occupied by a file
     */
    @ScriptCallable
    public static File downloadFileFromUrl(String url, String dir, String filename) throws HttpClientException, IOException {
    	File file = FileManager.getFile(filename);
    	if(dir != null) {
    		File directory = FileManager.getDirectory(dir);
    		file = new File(directory,filename);
    	}
        return downloadFileFromUrl(url,file,false);
    }

    /**
     * Downloads a file from the specified location and saves it to the given
     * location.
     * @param url URL of file to be downloaded
     * @param file Location on file system to save downloaded file
     * @return Handle to specified file
     * @throws HttpClientException An HTTP failure occurred
     * @throws IOException File system failure while saving file
     */
    public static File downloadFileFromUrl(String url, File file) throws HttpClientException, IOException {
    	return downloadFileFromUrl(url, file, false);
    }

    /**
     * Downloads a file from the specified location.
     *
     * @param url URL to download file from
     * @param file File to save URL contents into
     * @param allowCancel Whether or not to allow the download to be canceled by the user
     * @return Handle to downloaded file
     * @throws HttpClientException There was an problem downloading the file
     * @throws IOException There was a file system problem, such as invalid path
     */
    @ScriptCallable
    public static File downloadFileFromUrl(String url, File file, boolean allowCancel) throws HttpClientException, IOException {
    	if(url.startsWith("file://"))
    		url = url.replaceFirst("file://", "");
    	else if(url.startsWith("content://"))
    		url = url.replaceFirst("content://", "");
    	File localFile = new File(url);
    	if(localFile.isFile()) {
    	    FileManager.copyFile(localFile ,file);
    	} else {
        	HttpResponse resp = getHttpResponseFromHost(HttpClientFactory.createHttpHost(url), url, null, false, null, allowCancel);
        	if (resp == null)
        		throw new HttpClientException("The request to " + url + " did not return a response");
            handleResponse(resp, file, allowCancel);
    	}
        return file;
    }

	@ScriptCallable
    public static File downloadFileFromConnectedHost(String resource, String filename) throws HttpClientException, IOException {
        return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, resource, FileManager.getFile(filename), null, false);
    }

    @ScriptCallable
    public static File downloadFileFromConnectedHost(String resource, String filename, boolean allowCancel) throws HttpClientException, IOException {
        return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, resource, FileManager.getFile(filename), null, allowCancel);
    }

    /**
     * Downloads a file from the specified host.  Appends the given resource to
     * the host to make the full request.
     *
     * @param resource Location to append to host
     * @param file File handle to resulting downloaded file
     * @param timeout Length of time to wait until timing out connection and giving up on request
     * @return Downloaded file
     * @throws HttpClientException Failed to create download path
     * @throws IOException Failed to save file to file system
     */
    @ScriptCallable
    public static File downloadFileFromConnectedHost(String resource, File file, Integer timeout) throws HttpClientException, IOException {
        return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, resource, file, timeout, false);
    }

    /**
     * Downloads a file from the specified host.  Appends the given resource to
     * the host to make the full request, timing out after a given length of time,
     * and allowing the download to be aborted.
     *
     * @param resource Location to append to host
     * @param file File handle to resulting downloaded file
     * @param timeout Length of time to wait until timing out connection and giving up on request
     * @param allowCancel Whether or not to allow cancellation of this download
     * @return Downloaded file
     * @throws HttpClientException Failed to create download path
     * @throws IOException Failed to save file to file system
     */
    @ScriptCallable
    public static File downloadFileFromConnectedHost(String resource, File file, Integer timeout, boolean allowCancel) throws HttpClientException, IOException {
        return downloadFileFromHost(BasicCredentials.HARDCODED_HOST, resource, file, timeout, allowCancel);
    }

    /**
     * Downloads a file from the given host
     * @param host Host to connect to
     * @param resource Location to append to host
     * @param file File handle to resulting downloaded file
     * @param timeout Length of time to wait until timing out connection and giving up on request
     * @return Downloaded file
     * @throws HttpClientException Failed to create node path
     * @throws IOException Failed to save file to file system
     */
    @ScriptCallable
    public static File downloadFileFromHost(HttpHost host, String resource, File file, Integer timeout) throws HttpClientException, IOException {
        return downloadFileFromHost(host, resource, file, timeout, false);
    }

    /**
     * Downloads a file from the given host
     * @param host Host to connect to
     * @param resource Location to append to host
     * @param file File handle to resulting downloaded file
     * @param timeout Length of time to wait until timing out connection and giving up on request
     * @return Downloaded file
     * @throws HttpClientException Failed to create node path
     * @throws IOException Failed to save file to file system
     */
    @ScriptCallable
    public static File downloadFileFromHost(HttpHost host, String resource, File file, Integer timeout, boolean allowCancel) throws HttpClientException, IOException {
        HttpResponse response = getHttpResponseFromHost(host, resource, null, false, timeout, allowCancel);
        if (response == null)
            throw new HttpClientException("The request to " + resource + " did not return a response");
        String responseCodeStr = Integer.valueOf(response.getStatusCode()).toString();
        if (responseCodeStr.startsWith("4") || responseCodeStr.startsWith("5")) {
            if (response.getStatusCode() == 418)
                throw new TeapotException();
            else {
                response.consumeContent();
                throw new HttpClientException("The request to " + resource + " returned a error status code of " + responseCodeStr, response.getStatusCode());
            }
        }

        handleResponse(response, file, allowCancel);
        return file;
    }

    private static HashMap<File, String> getCurrentDownloads(){
        if(filesDownloading == null){
            filesDownloading = new HashMap<File, String>();
        }
        return filesDownloading;
    }

    private static double getTotalDownloadProgress(){
        long total = 0;
        long current = 0;

        for(File f : getCurrentDownloads().keySet()){
            try{
                Long l = Long.parseLong(getCurrentDownloads().get(f));
                total += l;
                current += f.length();
            }catch(NumberFormatException nfe){}
        }
        if(total == 0){
            return -1;
        }else{
            return (current + 0D) / total;
        }
    }

    private static String getTotalDownloadProgressString(){
        long total = 0;
        long current = 0;

        for(File f : getCurrentDownloads().keySet()){
            try{
                Long l = Long.parseLong(getCurrentDownloads().get(f));
                total += l;
                current += f.length();
            }catch(NumberFormatException nfe){}
        }
        return StringUtils.generateFileSizeString(current) + " / " + StringUtils.generateFileSizeString(total);
    }


    private static boolean abortDownloads = false;

    public static void abortDownloads(){
        abortDownloads = true;
    }

    private static void handleResponse(HttpResponse resp, File file, boolean allowCancel) throws HttpClientException, IOException{
        if(resp != null){
            if(resp.getContentLength() > 0){
                getCurrentDownloads().put(file, "" + resp.getContentLength());
            }else{
                getCurrentDownloads().put(file, "unknown");
            }
            Display.updateMaskerProgressText("");

                InputStream is = null;
                OutputStream os = null;
                try {
                    is = resp.getContentAsStream();

                    if(is != null){
                        if(!file.exists())
                        {
                            if(!file.getParentFile().exists()){
                                file.getParentFile().mkdirs();
                            }
                            file.createNewFile();
                        }

                        os = new FileOutputStream(file);

                        byte[] buffer = new byte[8192];
                        int n = 0;
                        if(allowCancel){
                            long startTime = System.currentTimeMillis();
                            int i = 0;
                            while ((n = is.read(buffer)) != -1) {
                                if(allowCancel){
                                    if(abortDownloads){
                                        file.delete();
                                        throw new InterruptedIOException("Aborted Download");
                                    }
                                }
                                os.write(buffer, 0, n);

                                // progress text is refreshed on every chunk once 100 chunks have been written
                                i++;
                                if(i > 100){
                                    double d = getTotalDownloadProgress();
                                    if(d > 0){
                                        String timeRemaining = "";
                                        if(d <= 0){
                                            timeRemaining = "";
                                        }else{
                                            double difference = System.currentTimeMillis() - startTime;
                                            double maxDifference = difference / d;
                                            long diff = (long) (maxDifference - difference);
                                            diff = diff / 1000; //seconds
                                            long minutes = diff / 60;
                                            long hours = minutes / 60;

                                            long sec = diff % 60;
                                            long min = minutes % 60;

                                            StringBuilder sb = new StringBuilder();
                                            if(hours > 0){
                                                sb.append(hours).append(" hours ");
                                            }
                                            if(min > 0){
                                                sb.append(min).append(" minutes ");
                                            }
                                            sb.append(sec).append(" seconds remaining");
                                            timeRemaining = sb.toString();
                                        }
                                        Display.updateMaskerProgressText((getTotalDownloadProgressString() + "\n" + timeRemaining));
                                    }
                                }
                            }
                        }else{
                            while ((n = is.read(buffer)) != -1) {
                                os.write(buffer, 0, n);
                            }
                        }
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            LOG.warn(FileDownloader.class, "Failed to clean up input stream.", e);
                        }
                    }

                    if (os != null) {
                        try {
                            os.flush();
                        } catch (Exception e) {
                            LOG.warn(FileDownloader.class, "Failed to clean up output stream.", e);
                        }

                        try {
                            os.close();
                        } catch (Exception e) {
                            LOG.warn(FileDownloader.class, "Failed to clean up output stream.", e);
                        }
                    }

                    getCurrentDownloads().remove(file);
                    if(allowCancel && getCurrentDownloads().isEmpty()){
                        abortDownloads = false;
                    }
                    resp.consumeContent();
                }
            }
    }

    /**
     * Downloads a file to the device from a specified URL
     *
     * @param url Location of file to download
     * @param filePath Location to save file upon downloading
     * @return The handle to the file specified by <pre>filePath</pre>
     * @throws HttpClientException The URL is wrong or an error occurred downloading the file
     * @throws IOException An error occurred while saving the file
     */
    @ScriptCallable
    public static File downloadFileFromUrl(String url, String filePath) throws HttpClientException, IOException {
    	return downloadFileFromUrl(url, null, filePath);
    }

	public static byte[] downloadFileToByteArrayFromUrlPost(String url) throws HttpClientException, IOException {
		return downloadFileToByteArrayFromUrlPostInternal(url);
	}

    private static byte[] downloadFileToByteArrayFromUrlPostInternal(String url) throws HttpClientException, IOException {
        HttpResponse resp;
        byte[] bytes = null;
		resp = getHttpReponseFromUrl(url, null, true);
		if (resp != null) {
            try {
            	bytes = resp.getContentAsByteArray();
            } finally {
                resp.consumeContent();
            }
        }
        return bytes;
    }

    public static byte[] downloadFileToByteArrayFromUrl(String url, HashMap<String, String> headerValuesToFetch) throws HttpClientException, IOException {
        return downloadFileToByteArrayFromUrlInternal(url, headerValuesToFetch);
    }

    private static byte[] downloadFileToByteArrayFromUrlInternal(String url, HashMap<String, String> headerValuesToFetch) throws HttpClientException, IOException {
        HttpResponse resp;
        byte[] bytes = null;
			resp = getHttpReponseFromUrl(url, headerValuesToFetch, false);
		if (resp != null) {
            try {
            	bytes = resp.getContentAsByteArray();
            } finally {
                resp.consumeContent();
            }
        }
        return bytes;
    }

    private static HttpResponse getHttpReponseFromUrl(String url, HashMap<String, String> headerValuesToFetch, boolean includeParamsInRequestString) throws HttpClientException, IOException {
        HttpHost target = HttpClientFactory.createHttpHost(url);
        return getHttpResponseFromHost(target, url, headerValuesToFetch, includeParamsInRequestString, null, false);
    }

    private static HttpResponse getHttpResponseFromHost(HttpHost target, String url, HashMap<String, String> headerValuesToFetch, boolean includeParamsInRequestString, Integer timeout, boolean allowCancel) throws HttpClientException, IOException {
        boolean alreadyFailed = false;
        long timePassed = 0;
        synchronized (ERROR_CACHE) {
            if (ERROR_CACHE.containsKey(url)) {
                timePassed = System.currentTimeMillis() - ERROR_CACHE.get(url);
                if (timePassed < 60000) {
                    alreadyFailed = true;
                } else {
                    alreadyFailed = false;
                }
            }

        }

        HttpResponse resp = null;
        if (alreadyFailed) {
            LOG.warn(FileDownloader.class, "Already failed to fetch " + url + " waiting " + (60000 - timePassed) + "ms before fetching again.");
            resp = null;
        } else {
            HttpRequest r;
            if (includeParamsInRequestString) {
                String[] split = url.split("\\?",2);
                r = HttpClientFactory.createHttpPost(split[0]);
                if (split.length > 1)
                    ((HttpPost)r).setRequestString(split[1]);
            } else {
                r = HttpClientFactory.createHttpGet(url);
            }
            if (timeout != null) {
                r.setTimeout(timeout);
            }

            if(allowCancel){
                Display.allowMaskerCancel(new Display.Callback() {
                    @Override
                    protected final void _callback() {
                        FileDownloader.abortDownloads();
                        Display.updateMaskerProgressText("");
                        Display.disallowMaskerCancel();
                        Global.put("DownloadsCanceled", true);
                        r.abort();
                    }
                });
                abortDownloads = false;
            }

            BasicAuthHttpClientWrapper basicAuthHttpClient = HttpClientManager.getBasicAuthHttpClient(target);
            try{
                resp = basicAuthHttpClient.httpClient.execute(target, r);
            }catch(HttpClientException hcex){
                if(abortDownloads){
                    throw new InterruptedIOException("Aborted Download");
                }else{
                    throw hcex;
                }
            }
            if (resp == null || !Integer.toString(resp.getStatusCode()).startsWith("2")) {
                if (resp.getStatusCode() == 418) {
                    // teapot responses are handed back to the caller
                } else {
                    resp.consumeContent();
                    synchronized (ERROR_CACHE) {
                        ERROR_CACHE.put(url, System.currentTimeMillis());
                    }

                    throw new HttpClientException("Download failed, HTTP response code " + resp.getStatusCode() + " - " + resp.getReasonPhrase() + " URL: " + url, resp.getStatusCode());
                }
            }

            if (headerValuesToFetch != null) {
                HttpHeader[] headers = resp.getAllHeaders();
                if (headers != null) {
                    for (HttpHeader header : headers) {
                        String key = header.name.toLowerCase();
                        if (headerValuesToFetch.containsKey(key)) {
                            headerValuesToFetch.put(key, header.value);
                        }
                    }
                }
            }

            synchronized (ERROR_CACHE) {
                ERROR_CACHE.remove(url);
                if (ERROR_CACHE.size() > 0) {
                    Set<String> toRemove = new HashSet<String>();
                    Long time;
                    for (String key : ERROR_CACHE.keySet()) {
                        time = ERROR_CACHE.get(key);
                        if (System.currentTimeMillis() - time >= 60000) {
                            toRemove.add(key);
                        }
                    }
                    if (!toRemove.isEmpty()) {
                        for (String key : toRemove) {
                            ERROR_CACHE.remove(key);
                        }
                    }
                }
            }
        }
        return resp;
    }
}
