/*
 * Maps StartupErrorException to an HTTP 500 whose body is a ChromedriverError built from the full
 * message, so the startup logs and root cause reach the API caller.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public class StartupExceptionMapper implements ExceptionMapper<StartupErrorException> {

    @Override
    public Response toResponse(StartupErrorException exception) {
        ChromedriverError apiError = ChromedriverError.create(exception.getMessage());
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(apiError).build();
    }
}
