/*
 * Exposes REST endpoints under /overrides that list the CSV file data adapters whose values can be
 * overridden, and that read or replace the override map for one adapter by id. All work is
 * delegated to CSVFileDataAdapterOverrideService. Any exception from the service, checked or
 * runtime, is rethrown as 500 Internal Server Error with a fixed message, and the original
 * exception is kept as the cause. Override maps travel as CSVFileDataAdapterOverrides JSON objects
 * in both directions.
 */
package org.zennoren.plugins.illuminate.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.processing.CSVFileDataAdapterOverrideService;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * All three endpoints require the same upload permission and an Enterprise license, so anyone able
 * to list adapters can also change their overrides.
 */
@Api(value = "Illuminate/CSVOverrides", description = "CSV Overrides")
@Path("/overrides")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CSVFileDataAdapterOverrideResource extends RestResource implements PluginRestResource {
    /**
     * Sole collaborator; the resource holds no state of its own.
     */
    private final CSVFileDataAdapterOverrideService overrideService;

    @Inject
    public CSVFileDataAdapterOverrideResource(final CSVFileDataAdapterOverrideService overrideService) {
        this.overrideService = overrideService;
    }

    @GET
    @ApiOperation(value = "List all Illuminate CSV File Data Adapters that can be overridden")
    @RequiresPermissions("illuminate_bundle_management:upload")
    @RequiresLicense(
            message = "Could not list DataAdapters. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public Set<DataAdapterDto> listDataAdapters() {
        // The catch is broad, so any failure while gathering adapters, including a runtime one,
        // becomes a 500 rather than some other status.
        try {
            return overrideService.getDataAdapters();
        } catch (Exception e) {
            throw new InternalServerErrorException("Error retrieving data adapters", e);
        }
    }

    @POST
    @Path("/{dataAdapterId}")
    @ApiOperation(value = "Provide override values for a specific Data Adapter")
    @ApiResponses(value = {
            @ApiResponse(code = 500, message = "Unable to overwrite data adapter values")
    })
    @RequiresPermissions("illuminate_bundle_management:upload")
    @RequiresLicense(
            message = "Could not update DataAdapter override. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    @AuditEvent(type = "data_adapter_overrides:data_adapter:override")
    public void setOverridesForDataAdapter(
            @ApiParam(name = "dataAdapterId", required = true)
            @PathParam("dataAdapterId") String dataAdapterId,
            @ApiParam(name = "overrides", required = true)
            CSVFileDataAdapterOverrides request) {
        // The path id and the body's map go to the service unchanged. If the body is absent and
        // request is null, the resulting NullPointerException is caught here and also reported as
        // 500.
        try {
            overrideService.setOverridesForDataAdapter(dataAdapterId, request.overrides());
        } catch (Exception e) {
            throw new InternalServerErrorException("Unable to overwrite data adapter values", e);
        }
    }

    @GET
    @Path("/{dataAdapterId}")
    @ApiOperation(value = "Get override values for a specific Data Adapter")
    @ApiResponses(value = {
            @ApiResponse(code = 500, message = "Error retrieving overrides")
    })
    @RequiresPermissions("illuminate_bundle_management:upload")
    @RequiresLicense(
            message = "Could not get DataAdapter overrides. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate"
    )
    public CSVFileDataAdapterOverrides getOverridesForAdapter(
            @ApiParam(name = "dataAdapterId", required = true)
            @PathParam("dataAdapterId") String dataAdapterId) {
        // The service's map is wrapped in the JSON value type. A null map from the service makes
        // the builder throw NullPointerException, which this catch reports as 500 "Error
        // retrieving overrides".
        try {
            return CSVFileDataAdapterOverrides.builder().overrides(overrideService.getOverridesForAdapter(dataAdapterId)).build();
        } catch (Exception e) {
            throw new InternalServerErrorException("Error retrieving overrides", e);
        }
    }
}
