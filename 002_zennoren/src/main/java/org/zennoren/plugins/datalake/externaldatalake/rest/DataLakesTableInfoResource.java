/*
 * Exposes four GET endpoints that walk an external data lake from its catalogs down to the fields
 * of a table. Every endpoint first resolves the lake id to a schema service through the service
 * chooser, which both proves the lake exists and picks the service to query. The catalog, schema
 * and table listings then ask that service. The fields endpoint uses the resolution only as an
 * existence check and reads the fields from the provider registered for external data lakes. A
 * shared helper turns schema read failures into gateway errors.
 */
package org.zennoren.plugins.datalake.externaldatalake.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeFieldsProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeType;
import org.zennoren.plugins.datalake.externaldatalake.api.info.FieldInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaFetchException;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.Table;
import org.zennoren.plugins.datalake.externaldatalake.common.ExternalDataLakeServiceChooser;
import org.zennoren.plugins.datalake.rest.DataLakeRestPermissions;

/**
 * Browses an external data lake: its catalogs, the schemas of a catalog, the tables of a schema
 * and the fields of a table. An unknown data lake gives 404; a data lake that cannot be reached
 * gives 502 with the reason.
 */
@Tag(name = "DataLakes/Tables", description = "Tables of external data lakes")
@Path("data_lakes/{dataLakeId}")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakesTableInfoResource extends RestResource implements PluginRestResource {
    /**
     * Resolves a lake id to the schema service that can browse it, or to empty for an unknown id.
     */
    private final ExternalDataLakeServiceChooser serviceChooser;
    /**
     * Field providers keyed by data lake type; only the EXTERNAL entry is used here.
     */
    private final Map<DataLakeType, DataLakeFieldsProvider> fieldsProviders;

    @Inject
    public DataLakesTableInfoResource(ExternalDataLakeServiceChooser serviceChooser,
                                      Map<DataLakeType, DataLakeFieldsProvider> fieldsProviders) {
        this.serviceChooser = serviceChooser;
        this.fieldsProviders = fieldsProviders;
    }

    @GET
    @Path("catalogs")
    @Operation(summary = "Lists the catalogs of an external data lake")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public List<String> getCatalogs(@Parameter(name = "dataLakeId") @PathParam("dataLakeId") String dataLakeId) {
        // Resolving before the try keeps the 404 for an unknown lake apart from the 502 for a lake
        // that fails to answer.
        final SchemaService schemaService = schemaServiceFor(dataLakeId);
        try {
            return schemaService.showCatalogs(dataLakeId);
        } catch (SchemaFetchException e) {
            throw unreachable(dataLakeId, e);
        }
    }

    @GET
    @Path("catalogs/{catalog}/schemas")
    @Operation(summary = "Lists the schemas of a catalog")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public List<String> getSchemas(@Parameter(name = "dataLakeId") @PathParam("dataLakeId") String dataLakeId,
                                   @Parameter(name = "catalog") @PathParam("catalog") String catalog) {
        final SchemaService schemaService = schemaServiceFor(dataLakeId);
        try {
            // showSchemas returns an array, which is wrapped into a fixed-size list view for the
            // JSON response.
            return Arrays.asList(schemaService.showSchemas(dataLakeId, catalog));
        } catch (SchemaFetchException e) {
            throw unreachable(dataLakeId, e);
        }
    }

    @GET
    @Path("catalogs/{catalog}/schemas/{schema}/tables")
    @Operation(summary = "Lists the tables of a schema")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public List<Table> getTables(@Parameter(name = "dataLakeId") @PathParam("dataLakeId") String dataLakeId,
                                 @Parameter(name = "catalog") @PathParam("catalog") String catalog,
                                 @Parameter(name = "schema") @PathParam("schema") String schema,
                                 @Parameter(name = "include_views") @QueryParam("include_views") boolean includeViews) {
        final SchemaService schemaService = schemaServiceFor(dataLakeId);
        try {
            // A primitive boolean query parameter defaults to false when absent, so views are left
            // out unless include_views is set.
            return schemaService.showTables(dataLakeId, catalog, schema, includeViews);
        } catch (SchemaFetchException e) {
            throw unreachable(dataLakeId, e);
        }
    }

    @GET
    @Path("tables/{tableId}/fields")
    @Operation(summary = "Lists the fields of a table (catalog.schema.table) and how they can be filtered")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public List<FieldInfo> getFields(@Parameter(name = "dataLakeId") @PathParam("dataLakeId") String dataLakeId,
                                     @Parameter(name = "tableId") @PathParam("tableId") String tableId) {
        // Exactly three dot-separated parts are required: "a.b" and "a.b.c.d" give 400, while
        // "a..c" still counts as three parts and "a.b.c." passes because split drops trailing
        // empty parts.
        if (tableId.split("\\.").length != 3) {
            throw new BadRequestException("Table id must be catalog.schema.table, was: " + tableId);
        }
        // Called only for its existence check, so an unknown lake gives 404 before any provider is
        // looked up; the returned service is not used.
        schemaServiceFor(dataLakeId);
        final DataLakeFieldsProvider provider = fieldsProviders.get(DataLakeType.EXTERNAL);
        // With no EXTERNAL provider bound, the request ends in 404 rather than a null pointer
        // error.
        if (provider == null) {
            throw new NotFoundException("No fields provider for external data lakes");
        }
        // Failures from the provider are not caught here, unlike the schema listings above.
        return provider.getFields(dataLakeId, tableId);
    }

    private SchemaService schemaServiceFor(String dataLakeId) {
        // Turns an empty result from the chooser into a 404.
        return serviceChooser.chooseSchemaServiceFor(dataLakeId)
                .orElseThrow(() -> new NotFoundException("Unknown external data lake: " + dataLakeId));
    }

    private static ServerErrorException unreachable(String dataLakeId, SchemaFetchException e) {
        // The schema exception's message is copied into the response text, so callers can see why
        // the lake could not be read.
        return new ServerErrorException("Could not read the schema of data lake " + dataLakeId + ": " + e.getMessage(), Response.Status.BAD_GATEWAY);
    }
}
