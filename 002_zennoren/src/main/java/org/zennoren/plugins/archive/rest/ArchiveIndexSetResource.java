/*
 * Exposes the configuration of the restored-archives index set over REST under /index-set. GET
 * returns the stored config and PUT replaces it, both through ArchiveIndexSetService. Every call
 * needs an authenticated user. Reading needs the config-read permission, while updating needs
 * config-update and records an audit event.
 */
package org.zennoren.plugins.archive.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.archive.audit.ArchiveAuditEventTypes;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetConfig;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Reads and changes the settings of the index set that restored archives are written to.
 */
@Api(value = "Archive/IndexSet", description = "Manage the index set of restored archives")
@Path("/index-set")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class ArchiveIndexSetResource extends RestResource implements PluginRestResource {
    private final ArchiveIndexSetService archiveIndexSetService;

    @Inject
    public ArchiveIndexSetResource(ArchiveIndexSetService archiveIndexSetService) {
        this.archiveIndexSetService = archiveIndexSetService;
    }

    @ApiOperation("Get the settings of the index set of restored archives")
    @GET
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_READ)
    public ArchiveIndexSetConfig get() {
        // A missing config becomes a NotFoundException, which JAX-RS answers with a 404 status
        // instead of an empty body.
        return archiveIndexSetService.getArchiveIndexSetConfig()
                .orElseThrow(() -> new NotFoundException("Couldn't find archive index set"));
    }

    @ApiOperation("Update the settings of the index set of restored archives")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_UPDATE)
    @AuditEvent(type = ArchiveAuditEventTypes.ARCHIVE_CONFIG_UPDATE)
    public ArchiveIndexSetConfig update(@ApiParam(name = "config", required = true) @NotNull ArchiveIndexSetConfig config) {
        // Returns the service's save result rather than the request body, so the response shows
        // what save produced.
        return archiveIndexSetService.save(config);
    }
}
