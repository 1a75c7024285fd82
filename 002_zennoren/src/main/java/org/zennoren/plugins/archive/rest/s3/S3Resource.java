/*
 * Authenticated REST endpoint that returns the AWS regions known to the SDK as JSON for a
 * frontend. It drops global regions and labels each remaining region with its description and id.
 * It then sorts the regions by id and wraps the list, together with its size, in a
 * RegionsResponse.
 */
package org.zennoren.plugins.archive.rest.s3;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.RegionMetadata;

@Tag(name = "Archive/S3Backend", description = "Provides AWS infos to the frontend")
@Path("/backends/s3")
@Produces({MediaType.APPLICATION_JSON})
@RequiresAuthentication
public class S3Resource extends RestResource implements PluginRestResource {

    @GET
    @Timed
    @Path("/regions")
    @Operation(summary = "Get all available AWS regions")
    public RegionsResponse getAwsRegions() {
        // Region.regions() gives the SDK's built-in region list, and the filter removes global
        // regions before any mapping happens.
        final List<AWSRegion> regions = Region.regions().stream()
                .filter(r -> !r.isGlobalRegion())
                .map(r -> {
                    RegionMetadata regionMetadata = r.metadata();
                    // The label has the form "<description>: <id>", for example "US East (N.
                    // Virginia): us-east-1", while the value stays the bare id.
                    String label = StringUtils.f("%s: %s", regionMetadata.description(), regionMetadata.id());
                    return AWSRegion.create(regionMetadata.id(), label);
                })
                .sorted(Comparator.comparing(AWSRegion::regionId))
                .collect(Collectors.toList());

        // total is the size of the filtered list, so global regions are not counted.
        return RegionsResponse.create(regions, regions.size());
    }
}
