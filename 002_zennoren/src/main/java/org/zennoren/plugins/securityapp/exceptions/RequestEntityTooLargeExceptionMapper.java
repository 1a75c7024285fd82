/*
 * Converts a thrown RequestEntityTooLargeException into an HTTP 413 response whose body is an
 * ApiError built from the exception message, so the caller sees the reason text.
 */
package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import org.graylog2.plugin.rest.ApiError;

public class RequestEntityTooLargeExceptionMapper implements ExceptionMapper<RequestEntityTooLargeException> {
    @Override
    public Response toResponse(RequestEntityTooLargeException exception) {
        ApiError apiError = ApiError.create(exception.getMessage());
        return Response.status(Response.Status.REQUEST_ENTITY_TOO_LARGE)
                .entity(apiError)
                .build();
    }
}
