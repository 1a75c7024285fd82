/*
 * REST endpoints under /data_lake/backends to list, fetch, create, update and delete data lake
 * backend configurations, each guarded by a Shiro permission. Create and update share
 * saveBackendConfig: it merges an update into the stored configuration, runs
 * BackendSettingsValidator, and answers 400 with the ValidationResult on failure before anything
 * is saved. Otherwise it saves through DataLakeBackendService and turns Mongo duplicate-key errors
 * into 400. Delete refuses the backend that is currently active.
 */
package org.zennoren.plugins.datalake.rest;

import com.mongodb.MongoException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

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
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.backend.DataLakeBackendConfig;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.rest.HideOnCloud;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "DataLake/Backends", description = "Manage Data Lake backends")
@Path("/data_lake/backends")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeBackendResource extends RestResource implements PluginRestResource {

  /**
   * Single source for reading, saving and deleting backends and for the config that names the
   * active backend.
   */
  private final DataLakeBackendService backendService;

  @Inject
  public DataLakeBackendResource(DataLakeBackendService backendService) {
    this.backendService = backendService;
  }

  @Operation(summary = "Get backend configurations")
  @GET
  @RequiresPermissions("data_lake_backend_config:read")
  public List<DataLakeBackendConfig> getAll() {
    return this.backendService.allBackends();
  }

  @Operation(summary = "Get backend configuration")
  @GET
  @Path("{backendId}")
  @RequiresPermissions("data_lake_backend_config:read")
  public DataLakeBackendConfig getConfig(@Parameter(name = "backendId") @PathParam("backendId") @NotBlank String backendId) {
    return this.backendService.getBackend(backendId)
        .orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));
  }

  @Operation(summary = "Create new backend config")
  @POST
  @AuditEvent(type = "data_lake:backend:update")
  @RequiresPermissions("data_lake_backend_config:update")
  @HideOnCloud
  public Response createConfig(@Parameter(name = "config", required = true)
                               @NotNull @Valid DataLakeBackendConfig config) {
    // Titles must be unique when a backend is created; a duplicate key raised while saving is also
    // turned into a 400 in saveBackendConfig.
    if (this.backendService.findBackendByTitle(config.title()).isPresent()) {
      throw new BadRequestException("A backend with the title <%s> already exists".formatted(config.title()));
    }

    // With no old configuration, the new one is validated as it is and the output path is not
    // compared.
    return saveBackendConfig(config, null);
  }

  @Operation(summary = "Update backend config")
  @PUT
  @Path("{backendId}")
  @AuditEvent(type = "data_lake:backend:update")
  @RequiresPermissions("data_lake_backend_config:update")
  @HideOnCloud
  public Response updateConfig(@Parameter(name = "config", required = true)
                               @NotNull @Valid DataLakeBackendConfig newConfig,
                               @Parameter(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId) {
    // The existence check runs first, so an unknown backendId gives 404 even when the body's id
    // also differs.
    var oldConfig = this.backendService.getBackend(backendId)
        .orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));

    // The path id and the body id must match; a body without an id fails too. The 400 carries a
    // ValidationResult, the same shape as a failed settings check.
    if (!backendId.equals(newConfig.id())) {
      var result = new ValidationResult();
      result.addError("id", "backendId doesn't match");
      return Response.status(Response.Status.BAD_REQUEST)
          .entity(result)
          .build();
    }

    return saveBackendConfig(newConfig, oldConfig);
  }

  @Operation(summary = "Delete backend configuration")
  @DELETE
  @Path("{id}")
  @AuditEvent(type = "data_lake:backend:delete")
  @RequiresPermissions("data_lake_backend_config:delete")
  @HideOnCloud
  public DataLakeBackendConfig delete(
      @Parameter(name = "id", required = true) @PathParam("id") @NotBlank String backendId,
      @QueryParam("wipe_storage") @DefaultValue("false") boolean wipeStorage) {
    // Deleting the backend named as active is refused. If no backend is active, equals is false
    // and any backend may be deleted.
    var activeBackend = this.backendService.getConfig().activeBackend();
    if (backendId.equals(activeBackend)) {
      throw new BadRequestException("Active backend cannot be deleted!");
    }
    // Returns the deleted configuration, or 404 when nothing matched the id.
    return this.backendService.deleteBackend(backendId)
        .orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));
  }

  private Response saveBackendConfig(DataLakeBackendConfig newConfig, DataLakeBackendConfig oldConfig) {
    // Old settings are null on create. On update, prepareForUpdate merges the new config into the
    // stored one, and the merged result is what gets validated and saved. The validator compares
    // it with the old settings, which is how a changed output path is rejected.
    var oldSettings = Objects.nonNull(oldConfig) ? oldConfig.settings() : null;
    var updatedConfig = Objects.nonNull(oldSettings) ? oldConfig.prepareForUpdate(newConfig) : newConfig;

    var result = BackendSettingsValidator.validate(updatedConfig.settings(), oldSettings);
    if (result.failed()) {
      return Response.status(Response.Status.BAD_REQUEST)
          .entity(result)
          .build();
    }

    try {
      // The response body is the configuration as returned by saveBackend, not the request object.
      return Response.ok().entity(this.backendService.saveBackend(updatedConfig)).build();
    } catch (MongoException e) {
      // Only duplicate-key errors become a 400 with the Mongo message; any other MongoException is
      // rethrown unchanged.
      if (MongoUtils.isDuplicateKeyError(e)) {
        throw new BadRequestException(e.getMessage());
      }
      throw e;
    }
  }
}
