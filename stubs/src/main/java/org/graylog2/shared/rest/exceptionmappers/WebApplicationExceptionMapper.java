// Stand-in for the host server's web application exception mapper: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest.exceptionmappers;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

/** Answers a WebApplicationException with its own status and its message. */
@Provider
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {
    @Override
    public Response toResponse(WebApplicationException exception) {
        return Response.status(exception.getResponse().getStatus()).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Map.of("type", "ApiError", "message", String.valueOf(exception.getMessage()))).build();
    }
}
