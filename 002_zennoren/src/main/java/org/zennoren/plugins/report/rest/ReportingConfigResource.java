/*
 * Serves the reporting system configuration over REST under the path "config": GET reads it and
 * PUT replaces it, and both delegate to ReportingConfigService. Every call needs an authenticated
 * user. Reading needs the report_configuration:read permission and editing needs
 * report_configuration:edit. Each edit is recorded as an audit event.
 */
package org.zennoren.plugins.report.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.report.configuration.ReportingConfigService;
import org.zennoren.plugins.report.configuration.ReportingSystemConfiguration;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;

/**
 * REST API for reporting config.
 */
@RequiresAuthentication
@PublicCloudAPI
@Tag(name = "Reports/Config", description = "Reporting configuration")
@Path("config")
@Produces(MediaType.APPLICATION_JSON)
public class ReportingConfigResource implements PluginRestResource {
    private final ReportingConfigService reportingConfigService;

    @Inject
    public ReportingConfigResource(ReportingConfigService reportingConfigService) {
        this.reportingConfigService = reportingConfigService;
    }

    /**
     * Returns the stored configuration as JSON, exactly as the service reads it.
     */
    @Operation(summary = "Get Reporting configuration")
    @GET
    @RequiresPermissions("report_configuration:read")
    public ReportingSystemConfiguration read() {
        return reportingConfigService.read();
    }

    /**
     * The body is validated as non-null before the service is called. The response is whatever the
     * service's update returns, not the request body echoed back.
     */
    @Operation(summary = "Update Reporting configuration")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermissions("report_configuration:edit")
    @AuditEvent(type = "report:report_config:update")
    public ReportingSystemConfiguration edit(@Parameter(name = "body", required = true) @NotNull ReportingSystemConfiguration config) {
        return reportingConfigService.update(config);
    }
}
