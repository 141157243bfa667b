package net.dorroria.ccps.http;

import net.dorroria.ccps.http.multipart.HttpMultipartEntity;

public interface HttpEntityEnclosingRequest extends HttpRequest {

    /**
     * Attach a string as the content of this request
     * 
     * @param content
     */
    void setRequestString(String content);

    /**
     * Attach byte data as the content of this request
     * 
     * @param content
     */
    void setRequestBytes(byte[] content);

    /**
     * Set up a multipart entity list to be sent
     * 
     * @param entityList
     */
    void setMultipartEntity(HttpMultipartEntity entityList);
}
