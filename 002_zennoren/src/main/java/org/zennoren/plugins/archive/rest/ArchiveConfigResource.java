/*
 * Reads and updates the cluster-wide archive configuration. A read returns whatever the config
 * provider supplies. An update converts the submitted config to its DTO form and writes it to the
 * cluster config service, then echoes the submitted object back unchanged.
 */
package org.zennoren.plugins.archive.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "Archive/Config", description = "Manage archive config")
@Path("/config")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class ArchiveConfigResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveConfigResource.class);

    private final ClusterConfigService clusterConfigService;
    private final ArchiveConfigProvider archiveConfigProvider;
    /**
     * Turns the REST model into the DTO stored in cluster config; it is created here rather than
     * injected.
     */
    private final ArchiveConfig.Converter converter;

    @Inject
    public ArchiveConfigResource(ClusterConfigService clusterConfigService,
                                 ArchiveConfigProvider archiveConfigProvider) {
        this.clusterConfigService = clusterConfigService;
        this.archiveConfigProvider = archiveConfigProvider;
        converter = new ArchiveConfig.Converter();
    }

    @ApiOperation("Get archive configuration")
    @GET
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_READ)
    public ArchiveConfig get() {
        // Reading needs only the read permission; the provider decides what is returned when
        // nothing has been stored.
        return archiveConfigProvider.get();
    }

    @ApiOperation("Update archive configuration")
    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_UPDATE)
    @AuditEvent(type = "archive:archive_config:update")
    public ArchiveConfig update(@ApiParam(name = "config", required = true) @NotNull ArchiveConfig config) {
        // The write replaces the stored config as a whole. Bean validation is not requested on the
        // body, so only the non-null check applies.
        this.clusterConfigService.write(converter.toDto(config));

        // The submitted object is returned, not a value read back from storage.
        return config;
    }
}
