/*
 * Singleton that holds the JSON media type, with UTF-8 charset, for building request bodies.
 */
package com.telsara.app.providers;

public final class RequestBodyTypes {

    public static final RequestBodyTypes INSTANCE = new RequestBodyTypes();

    private static final String JSON = "application/json; charset=utf-8";

    private RequestBodyTypes() {
    }

    public final String getJSON() {
        return JSON;
    }
}
