/*
 * Serves the global Data Lake configuration over REST. GET returns what the backend service holds,
 * and PUT runs the validator on the complete replacement before the backend service stores it.
 * Each method requires authentication and its own permission, and updates are recorded as audit
 * events. The validator collects every field error into one result, which becomes the body of the
 * 400 response, so the client sees all its mistakes together.
 */
package org.zennoren.plugins.datalake.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.audit.DataLakeAuditEventTypes;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * One global configuration, read whole and replaced whole.
 */
@Api(value = "DataLake/Config", description = "Manage data lake config")
@Path("/data_lake/config")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeConfigResource extends RestResource implements PluginRestResource {

    /**
     * The backend service owns reading and writing the stored configuration; this resource only
     * checks the input first.
     */
    private final DataLakeBackendService backendService;
    private final DataLakeConfigValidator dataLakeConfigValidator;

    @Inject
    public DataLakeConfigResource(final DataLakeBackendService backendService, final DataLakeConfigValidator dataLakeConfigValidator) {
        this.backendService = backendService;
        this.dataLakeConfigValidator = dataLakeConfigValidator;
    }

    @ApiOperation(value = "Get data lake configuration")
    @GET
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_READ)
    public DataLakeConfig get() {
        // Reads apply no validation and return the stored configuration as it is.
        return backendService.getConfig();
    }

    @ApiOperation(value = "Update data lake configuration")
    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_UPDATE)
    @AuditEvent(type = DataLakeAuditEventTypes.CONFIG_UPDATE)
    public Response update(@ApiParam(name = "config", required = true) @NotNull final DataLakeConfig config) {
        // IllegalStateException and IllegalArgumentException from validation or writing become
        // 400. Other exceptions propagate.
        try {
            // A null optimize job interval makes the validator throw NullPointerException, which
            // is outside the catch below and so does not become a 400.
            final ValidationResult validationResult = dataLakeConfigValidator.validate(config);

            // Any validation error stops the request before anything is written.
            if (validationResult.failed()) {
                // The body is the ValidationResult itself, with each error under the config field
                // name given to addError: a 30 second commit interval and a batch size of 100
                // produce two entries.
                return Response.status(Response.Status.BAD_REQUEST).entity(validationResult).build();
            }

            // The response body is what writeConfig returns, not the request's config object.
            return Response.ok()
                    .entity(backendService.writeConfig(config))
                    .build();
        } catch (IllegalStateException | IllegalArgumentException e) {
            // The exception's message becomes the 400 message, and the exception is kept as its
            // cause.
            throw new BadRequestException(e.getMessage(), e);
        }
    }
}
