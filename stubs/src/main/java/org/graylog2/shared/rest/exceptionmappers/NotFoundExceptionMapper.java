// Stand-in for the host server's mapper of the database's NotFoundException: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest.exceptionmappers;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.rest.ApiError;

/** Answers an entity that a resource looked up and did not find with a 404 and the message. */
@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<NotFoundException> {
    @Override
    public Response toResponse(NotFoundException exception) {
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(ApiError.create(exception.getMessage())).build();
    }
}
