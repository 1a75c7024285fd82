// Stand-in for the host server's validation failure: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.rest;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/** Answers 400 with the validation result as the body. */
public class ValidationFailureException extends BadRequestException {
    private final ValidationResult validationResult;

    public ValidationFailureException(ValidationResult validationResult) {
        super("Validation failed: " + validationResult.getErrors(),
                Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(validationResult).build());
        this.validationResult = validationResult;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
