/*
 * Holds a response's URL, sr0 status, content type, length and input stream in one immutable
 * object, each set once by the constructor and returned unchanged by its getter.
 */
package com.alravo.sdk;

import a.sr0;

import java.io.InputStream;

public final class ResponseStream {
    private final String responseUrl;
    private final sr0 status;
    private final String contentType;
    private final long contentLength;
    /**
     * getStream returns this same stream object; nothing in this class reads or closes it.
     */
    private final InputStream stream;

    /**
     * Stores each argument as given, with no null or range checks.
     */
    public ResponseStream(String responseUrl, sr0 status, String contentType, long contentLength,
            InputStream stream) {
        this.responseUrl = responseUrl;
        this.status = status;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.stream = stream;
    }

    public final long getContentLength() {
        return contentLength;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getResponseUrl() {
        return responseUrl;
    }

    public final sr0 getStatus() {
        return status;
    }

    public final InputStream getStream(){
        return stream;
    }
}
