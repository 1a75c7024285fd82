/*
 * Turns an OkHttp error body into text, returning a fixed placeholder when the body is null or
 * cannot be read.
 */
package org.zennoren.enterprise.integrations.services;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ErrorUtil {

    private static final String NONE = "<none>";

    private ErrorUtil() {
    }

    public static String getError(ResponseBody errorBody) {
        try {
            // string() consumes the body, so it can be read only once.
            return errorBody == null ? NONE : errorBody.string();
        } catch (IOException e) {
            return NONE;
        }
    }

}
