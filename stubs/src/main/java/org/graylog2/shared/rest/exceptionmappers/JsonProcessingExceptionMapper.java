// Stand-in for the host server's mapper of JSON errors: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest.exceptionmappers;

import com.fasterxml.jackson.core.JsonProcessingException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;
import org.graylog2.plugin.rest.ApiError;

/** Answers a body that Jackson cannot read (malformed JSON, a wrong type, an unknown enum value) with a 400 and the message. */
@Provider
public class JsonProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {
    @Override
    public Response toResponse(JsonProcessingException exception) {
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(ApiError.create(exception.getOriginalMessage())).build();
    }
}
