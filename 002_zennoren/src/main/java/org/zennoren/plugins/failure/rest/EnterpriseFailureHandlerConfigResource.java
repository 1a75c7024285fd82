/*
 * Exposes the failure handling configuration as JSON under failures/config. GET returns what the
 * config service reads, and PUT passes the request body to the service and returns the service's
 * result. Both need an authenticated user and the matching read or edit permission string from
 * EnterpriseFailureHandlerRestPermissions. PUT also needs a valid license for the failures subject
 * and records an audit event of the config update type, while GET is marked as not audited. The
 * class keeps no state but the injected service, so storing the configuration and any checks
 * beyond the null constraint happen there.
 */
package org.zennoren.plugins.failure.rest;

import io.swagger.v3.oas.annotations.Operation;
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
import org.zennoren.plugins.failure.audit.EnterpriseFailureHandlerAuditEventTypes;
import org.zennoren.plugins.failure.config.EnterpriseFailureHandlerConfig;
import org.zennoren.plugins.failure.config.EnterpriseFailureHandlerConfigService;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Reads and changes which failures are stored and whether failed messages are kept in their usual
 * index as well. Changing it needs a licence for failure handling.
 */
@Tag(name = "Failures/Configuration", description = "Failure handling configuration")
@Path("failures/config")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class EnterpriseFailureHandlerConfigResource extends RestResource implements PluginRestResource {
    private final EnterpriseFailureHandlerConfigService configService;

    @Inject
    public EnterpriseFailureHandlerConfigResource(EnterpriseFailureHandlerConfigService configService) {
        this.configService = configService;
    }

    @GET
    @Operation(summary = "Get the failure handling configuration")
    @RequiresPermissions(EnterpriseFailureHandlerRestPermissions.FAILURE_HANDLER_CONFIG_READ)
    @NoAuditEvent("Read-only")
    public EnterpriseFailureHandlerConfig get() {
        return configService.read();
    }

    @PUT
    @Operation(summary = "Update the failure handling configuration")
    @RequiresPermissions(EnterpriseFailureHandlerRestPermissions.FAILURE_HANDLER_CONFIG_EDIT)
    @RequiresLicense(message = "Couldn't update the failure handling configuration, no valid license found!", subject = "/license/enterprise/failures")
    @AuditEvent(type = EnterpriseFailureHandlerAuditEventTypes.CONFIG_UPDATE)
    public EnterpriseFailureHandlerConfig update(@NotNull EnterpriseFailureHandlerConfig config) {
        // The returned value is whatever the service gives back rather than an echo of the request
        // body, so a client sees the service's result of the update.
        return configService.update(config);
    }
}
