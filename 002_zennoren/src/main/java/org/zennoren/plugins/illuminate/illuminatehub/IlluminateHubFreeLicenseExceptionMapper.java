/*
 * Turns an IlluminateHubFreeLicenseException thrown by a JAX-RS resource into an HTTP 402 Payment
 * Required response whose JSON body is an ApiError holding the exception message.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.google.common.base.Strings;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.graylog2.plugin.rest.ApiError;

@Provider
public class IlluminateHubFreeLicenseExceptionMapper implements ExceptionMapper<IlluminateHubFreeLicenseException> {

    @Override
    public Response toResponse(IlluminateHubFreeLicenseException exception) {

        // A null message becomes an empty string, so ApiError is always given non-null text.
        final String message = Strings.nullToEmpty(exception.getMessage());

        final ApiError apiError = ApiError.create(message);

        return Response.status(Response.Status.PAYMENT_REQUIRED)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(apiError).build();
    }
}
