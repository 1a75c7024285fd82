/*
 * Maps a thrown TooManyRequestsException to an HTTP 429 response carrying an ApiError whose text
 * is the exception message; JAX-RS applies it to that exception type.
 */
package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import org.graylog2.plugin.rest.ApiError;

public class TooManyRequestsExceptionMapper implements ExceptionMapper<TooManyRequestsException> {

    @Override
    public Response toResponse(TooManyRequestsException exception) {
        ApiError apiError = ApiError.create(exception.getMessage());
        return Response.status(Response.Status.TOO_MANY_REQUESTS)
                .entity(apiError)
                .build();
    }
}
