/*
 * Exposes the ATT&CK coverage tree under /mitre/coverage. One endpoint returns the whole tree from
 * the status service. The other hands that same tree, with a parent id, to the visualization
 * service, which picks out the rows below that node. Both endpoints need authentication, the
 * sigma_rules:read permission and the license check, and each request calls status() once.
 */
package org.zennoren.plugins.securityapp.mitre.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.MitreRow;
import org.zennoren.plugins.securityapp.mitre.service.MitreStateVisualizationService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * How well the Sigma rules of the active content bundle cover the MITRE ATT&CK matrix.
 */
@Tag(name = "SecurityApp/ThreatCoverage", description = "MITRE ATT&CK threat coverage")
@Path("/mitre/coverage")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class MitreThreatCoverageResource extends RestResource implements PluginRestResource {
    private final MitreStatusService mitreStatusService;
    private final MitreStateVisualizationService visualizationService;

    @Inject
    public MitreThreatCoverageResource(MitreStatusService mitreStatusService, MitreStateVisualizationService visualizationService) {
        this.mitreStatusService = mitreStatusService;
        this.visualizationService = visualizationService;
    }

    @GET
    @Operation(summary = "The whole MITRE coverage tree")
    @RequiresPermissions("sigma_rules:read")
    public MitreNode coverage() {
        // The tree is returned as is; each node's JSON includes its coverage percentage through
        // MitreNode.coverage().
        return mitreStatusService.status();
    }

    @GET
    @Path("/rows")
    @Operation(summary = "The coverage of the children of one MITRE object (of the tactics without one)")
    @RequiresPermissions("sigma_rules:read")
    public ListResponse<MitreRow> rows(@Parameter(name = "parent_id") @QueryParam("parent_id") String parentId) {
        // parent_id is null when the parameter is left out. The tree is built first and passed in,
        // so childrenState works on the same tree the parent id is looked up in.
        return visualizationService.childrenState(parentId, mitreStatusService.status());
    }
}
