// Stand-in for the host server's REST helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

public final class RestTools {
    private RestTools() {
    }

    /** As below, typed as octet-stream until the caller sets the type. */
    public static Response.ResponseBuilder respondWithFile(String filename, StreamingOutput content) {
        return respondWithFile(filename, content, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    /** A download response: the content with its type, as an attachment under the file name. */
    public static Response.ResponseBuilder respondWithFile(String filename, StreamingOutput content, MediaType mediaType) {
        return Response.ok(content, mediaType)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename.replace("\"", "") + "\"");
    }
}
