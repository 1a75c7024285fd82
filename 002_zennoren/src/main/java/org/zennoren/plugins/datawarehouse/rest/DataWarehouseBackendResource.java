/*
 * Serves REST endpoints under /data_warehouse/backends that list, read, create, update and delete
 * data warehouse backend configurations, with storage delegated to DataWarehouseBackendService.
 * Reads need data_warehouse_config:read, changes need data_warehouse_config:update, and each
 * changing call is recorded as an audit event. Create and update share saveBackendConfig, which
 * builds the config to store, checks its settings with BackendSettingsValidator, and returns
 * either the validation errors as a 400 response or the saved config. Missing backends surface as
 * 404 NotFoundException and rule violations as 400 BadRequestException.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.mongodb.DuplicateKeyException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendSettingsDTO;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "DataWarehouse/Backends", description = "Manage data warehouse backends")
@Path("/data_warehouse/backends")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataWarehouseBackendResource extends RestResource implements PluginRestResource {

    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseBackendResource(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    @ApiOperation(value = "Get backend configurations")
    @GET
    @RequiresPermissions("data_warehouse_config:read")
    public List<DataWarehouseBackendConfig> getAll() {
        return backendService.allBackends();
    }

    @ApiOperation(value = "Get backend configuration")
    @GET
    @Path("{backendId}")
    @RequiresPermissions("data_warehouse_config:read")
    public DataWarehouseBackendConfig getConfig(@ApiParam(name = "backendId") @PathParam("backendId") @NotBlank String backendId) {
        // The service returns an Optional, so an unknown id becomes a 404 that names the id.
        return backendService.getBackend(backendId).orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));
    }

    @ApiOperation(value = "Create new backend config")
    @POST
    @AuditEvent(type = "data_warehouse:backend:update")
    @RequiresPermissions("data_warehouse_config:update")
    public Response createConfig(@ApiParam(name = "config", required = true)
                                 @NotNull @Valid DataWarehouseBackendConfig config) {
        // Titles must be unique among backends; a repeated title is rejected before any validation
        // or save runs.
        if (backendService.findBackendByTitle(config.title()).isPresent()) {
            throw new BadRequestException("A backend with the title <%s> already exists".formatted(config.title()));
        }

        // Passing null as the old config marks this as a create: the new config is saved as given,
        // and the validator gets no old settings to compare against.
        return saveBackendConfig(config, null);
    }

    @ApiOperation(value = "Update backend config")
    @PUT
    @Path("{backendId}")
    @AuditEvent(type = "data_warehouse:backend:update")
    @RequiresPermissions("data_warehouse_config:update")
    public Response updateConfig(@ApiParam(name = "config", required = true) @NotNull @Valid DataWarehouseBackendConfig newConfig,
                                 @ApiParam(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId) {
        // The backend must exist first, so an unknown id gives 404 even when the body's id also
        // mismatches.
        final DataWarehouseBackendConfig oldConfig = backendService.getBackend(backendId)
                .orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));

        // The path id must equal the body id. A mismatch returns a 400 whose body is a
        // ValidationResult with an error on id, the same shape as settings errors.
        if (!backendId.equals(newConfig.id())) {
            final ValidationResult result = new ValidationResult();
            result.addError("id", "backendId doesn't match");
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }

        return saveBackendConfig(newConfig, oldConfig);
    }

    @ApiOperation(value = "Delete backend configuration")
    @DELETE
    @Path("{id}")
    @AuditEvent(type = "data_warehouse:backend:delete")
    @RequiresPermissions("data_warehouse_config:update")
    public DataWarehouseBackendConfig delete(@ApiParam(name = "id", required = true) @PathParam("id") @NotBlank String backendId,
                                             @QueryParam("wipe_storage") @DefaultValue("false") boolean wipeStorage) {
        final var activeBackend = backendService.getConfig().activeBackend();
        // The backend named as active in the service config cannot be deleted. This check runs
        // before the lookup, so deleting the active id gives 400, not 404.
        if (backendId.equals(activeBackend)) {
            throw new BadRequestException("Active backend cannot be deleted!");
        }

        return backendService.deleteBackend(backendId).orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));
    }

    private Response saveBackendConfig(DataWarehouseBackendConfig newConfig,
                                       DataWarehouseBackendConfig oldConfig) {
        // Old settings exist only when updating a stored backend that has settings.
        final DataWarehouseBackendSettingsDTO oldSettings = Objects.nonNull(oldConfig) ?
                oldConfig.settings() : null;

        // With old settings, the stored config's prepareForUpdate builds the config to save from
        // the new one; otherwise the new config is used unchanged, as on create.
        final DataWarehouseBackendConfig updatedConfig = Objects.nonNull(oldSettings) ?
                oldConfig.prepareForUpdate(newConfig) : newConfig;

        // Validation sees the prepared settings together with the old ones, and a failure returns
        // before anything is written.
        final ValidationResult result = new BackendSettingsValidator().validate(updatedConfig.settings(), oldSettings);

        if (result.failed()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(result)
                    .build();
        }
        try {
            return Response.ok()
                    .entity(backendService.saveBackend(updatedConfig))
                    .build();
        } catch (DuplicateKeyException e) {
            // A duplicate-key error from the database on save is turned into a 400 that carries
            // the driver's message, instead of a server error.
            throw new BadRequestException(e.getMessage());
        }
    }
}
