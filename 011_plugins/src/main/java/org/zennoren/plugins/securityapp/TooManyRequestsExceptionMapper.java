/*
 * Turns a TooManyRequestsException thrown during a REST call into an HTTP 429 response whose
 * ApiError body carries the exception's message; SecurityAppModule registers it as a Jersey
 * exception mapper.
 */
package org.zennoren.plugins.securityapp;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import org.graylog2.plugin.rest.ApiError;

public class TooManyRequestsExceptionMapper implements ExceptionMapper<TooManyRequestsException> {
    @Override
    public Response toResponse(final TooManyRequestsException exception) {
        final ApiError apiError = ApiError.create(exception.getMessage());
        return Response.status(Response.Status.TOO_MANY_REQUESTS).entity(apiError).build();
    }
}
