/*
 * Serves one GET endpoint that gathers the data lake descriptions from every registered provider
 * into a single list sorted by title. Only authenticated callers holding the data lake read
 * permission can call it.
 */
package org.zennoren.plugins.datalake.externaldatalake.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.rest.DataLakeRestPermissions;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Lists the data lakes that can be searched and retrieved from: the internal one and the external
 * ones, as their providers report them.
 */
@Tag(name = "DataLakes/Info", description = "Known data lakes")
@Path("data_lakes/info")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakesInfoResource extends RestResource implements PluginRestResource {
    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;

    @Inject
    public DataLakesInfoResource(Set<DataLakeInfoProvider> dataLakeInfoProviders) {
        this.dataLakeInfoProviders = dataLakeInfoProviders;
    }

    @GET
    @Operation(summary = "Returns the known data lakes")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public List<DataLakeInfo> getDataLakes() {
        // Titles sort in natural string order with null titles last, so "b", null and "A" come out
        // as "A", "b", null, because uppercase sorts before lowercase; a provider that returns
        // nothing adds no entries.
        return dataLakeInfoProviders.stream()
                .flatMap(provider -> provider.getDataLakesInfo().stream())
                .sorted(Comparator.comparing(DataLakeInfo::title, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }
}
