/*
 * Lets clients list Illuminate CSV file data adapters and read or replace the override values of
 * each adapter under /overrides. Each endpoint hands the work to CSVFileDataAdapterOverrideService
 * and turns any exception, checked or not, into a 500 with a fixed message and the original as
 * cause. Reads require the bundle read permission and the write requires the install permission,
 * both taken from BundleManagementRestPermissions.
 */
package org.zennoren.plugins.illuminate.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.processing.CSVFileDataAdapterOverrideService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@RequiresAuthentication
@Path("/overrides")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Tag(name = "Illuminate/CSVOverrides", description = "CSV Overrides")
public class CSVFileDataAdapterOverrideResource extends RestResource implements PluginRestResource {

    /**
     * Sole collaborator; the resource keeps no state of its own between requests.
     */
    private final CSVFileDataAdapterOverrideService overrideService;

    @Inject
    public CSVFileDataAdapterOverrideResource(
            CSVFileDataAdapterOverrideService overrideService
    ) {
        this.overrideService = overrideService;
    }

    @GET
    @Operation(summary = "List all Illuminate CSV File Data Adapters that can be overridden")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public Set<DataAdapterDto> listDataAdapters() {
        try {
            return this.overrideService.getInstalledDataAdapters();
        } catch (Exception e) {
            throw new InternalServerErrorException("Error retrieving data adapters", e);
        }
    }

    /**
     * The body is a CSVFileDataAdapterOverrides object, and only its overrides map goes to the
     * service together with the adapter id from the path; success returns 204 because the method
     * is void.
     */
    @POST
    @Path("/{dataAdapterId}")
    @Operation(summary = "Provide override values for a specific Data Adapter")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "500", description = "Unable to overwrite data adapter values")
    })
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_INSTALL)
    @AuditEvent(type = "data_adapter_overrides:data_adapter:override")
    public void setOverridesForDataAdapter(
            @Parameter(name = "dataAdapterId", required = true)
            @PathParam("dataAdapterId") String dataAdapterId,
            @Parameter(name = "overrides", required = true) CSVFileDataAdapterOverrides request
    ) {
        try {
            this.overrideService.setOverridesForDataAdapter(dataAdapterId, request.overrides());
        } catch (Exception e) {
            // Catching Exception also converts runtime errors, so every failure of the service
            // call surfaces as this single 500 message.
            throw new InternalServerErrorException("Unable to overwrite data adapter values", e);
        }
    }

    @GET
    @Path("/{dataAdapterId}")
    @Operation(summary = "Get override values for a specific Data Adapter")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns overrides", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "500", description = "Error retrieving overrides")
    })
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ)
    public CSVFileDataAdapterOverrides getOverridesForAdapter(
            @Parameter(name = "dataAdapterId", required = true)
            @PathParam("dataAdapterId") String dataAdapterId
    ) {
        try {
            // The service returns the bare map, which is wrapped in CSVFileDataAdapterOverrides so
            // the response has the same overrides shape that the POST endpoint accepts.
            return CSVFileDataAdapterOverrides.builder().overrides(
                    this.overrideService.getOverridesForAdapter(dataAdapterId)).build();
        } catch (Exception e) {
            throw new InternalServerErrorException("Error retrieving overrides", e);
        }
    }
}
