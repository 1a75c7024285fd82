// Stand-in for the host server's REST helpers: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

public final class RestTools {
    private RestTools() {
    }

    /**
     * The client address: the request's remote address, or, when that is a trusted proxy, the first
     * address of its X-Forwarded-For header.
     */
    public static String getRemoteAddrFromRequest(org.glassfish.grizzly.http.server.Request request,
                                                  java.util.Set<org.graylog2.utilities.IpSubnet> trustedSubnets) {
        final String remoteAddr = request.getRemoteAddr();
        final String forwardedFor = request.getHeader("X-Forwarded-For");
        if (forwardedFor == null || forwardedFor.isBlank()) {
            return remoteAddr;
        }
        try {
            final java.net.InetAddress address = java.net.InetAddress.getByName(remoteAddr);
            if (trustedSubnets.stream().anyMatch(subnet -> subnet.contains(address))) {
                return forwardedFor.split(",")[0].trim();
            }
        } catch (java.net.UnknownHostException e) {
            return remoteAddr;
        }
        return remoteAddr;
    }

    /** As below, typed as octet-stream until the caller sets the type. */
    public static Response.ResponseBuilder respondWithFile(String filename, StreamingOutput content) {
        return respondWithFile(filename, content, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    /** A download response of an entity that the message body writers turn into the given type. */
    public static Response.ResponseBuilder respondWithFile(String filename, Object entity, MediaType mediaType) {
        return Response.ok(entity, mediaType)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename.replace("\"", "") + "\"");
    }

    /** A download response: the content with its type, as an attachment under the file name. */
    public static Response.ResponseBuilder respondWithFile(String filename, StreamingOutput content, MediaType mediaType) {
        return Response.ok(content, mediaType)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename.replace("\"", "") + "\"");
    }
}
