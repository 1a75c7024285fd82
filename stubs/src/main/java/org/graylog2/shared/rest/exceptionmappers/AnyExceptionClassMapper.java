// Stand-in for the host server's catch-all exception mapper: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest.exceptionmappers;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Answers any exception a resource throws with a 500 and its message. */
@Provider
public class AnyExceptionClassMapper implements ExceptionMapper<Exception> {
    private static final Logger LOG = LoggerFactory.getLogger(AnyExceptionClassMapper.class);

    @Override
    public Response toResponse(Exception exception) {
        LOG.error("Unhandled exception in REST resource", exception);
        return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Map.of("type", "ApiError", "message", String.valueOf(exception.getMessage()))).build();
    }
}
