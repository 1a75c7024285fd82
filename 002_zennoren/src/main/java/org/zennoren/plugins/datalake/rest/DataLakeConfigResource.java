package org.zennoren.plugins.datalake.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.audit.DataLakeAuditEventTypes;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The Data Lake configuration: which backend is active, and how data is written, optimized and
 * retrieved. Saving it restarts the Data Lake services with the new configuration.
 */
@Tag(name = "DataLake/Config", description = "Data Lake configuration")
@Path("data_lake/config")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeConfigResource extends RestResource implements PluginRestResource {
    private final DataLakeBackendService backendService;

    @Inject
    public DataLakeConfigResource(DataLakeBackendService backendService) {
        this.backendService = backendService;
    }

    @GET
    @Operation(summary = "Returns the Data Lake configuration")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_READ)
    public DataLakeConfig getConfig() {
        return backendService.getConfig();
    }

    @PUT
    @Operation(summary = "Updates the Data Lake configuration")
    @AuditEvent(type = DataLakeAuditEventTypes.BACKEND_UPDATE)
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_UPDATE)
    public DataLakeConfig updateConfig(@Parameter(name = "config", required = true) @NotNull DataLakeConfig config) {
        // Only a stored backend can become the active one.
        if (config.activeBackend() != null && backendService.getBackend(config.activeBackend()).isEmpty()) {
            throw new BadRequestException("Unknown Data Lake backend <" + config.activeBackend() + ">");
        }
        return backendService.writeConfig(config);
    }
}
