/*
 * Serves GET auditlog/status as a JSON map to authenticated callers who hold AUDITLOG_STATUS_READ.
 * The injected configuration flags and names are fixed once into a nested settings map at
 * construction. The licence check and the Log4j appender list are asked again on each request, so
 * only those two parts of the answer can change between calls.
 */
package org.zennoren.plugins.auditlog.rest;

import com.google.common.collect.ImmutableMap;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.auditlog.license.LicenseCheck;
import org.zennoren.plugins.auditlog.log4j.Log4jConfig;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Whether the audit log is licensed and which appenders write it, with their settings.
 */
@Tag(name = "Audit Log", description = "Audit log status")
@RequiresAuthentication
@Path("auditlog/status")
@Produces(MediaType.APPLICATION_JSON)
public class AuditLogStatusResource extends RestResource implements PluginRestResource {
    private final LicenseCheck licenseCheck;
    private final Log4jConfig log4jConfig;
    private final Map<String, Object> settings;

    @Inject
    public AuditLogStatusResource(LicenseCheck licenseCheck,
                                  Log4jConfig log4jConfig,
                                  @Named("auditlog_message_signing_enabled") boolean messageSigningEnabled,
                                  @Named("auditlog_mongodb_enabled") boolean mongoEnabled,
                                  @Named("auditlog_mongodb_collection_name") String mongoCollectionName,
                                  @Named("auditlog_stdout_enabled") boolean stdOutEnabled,
                                  @Named("auditlog_log4j_enabled") boolean log4jEnabled,
                                  @Named("auditlog_log4j_logger_name") String log4jLoggerName,
                                  @Named("auditlog_log4j_marker_name") String log4jMarkerName) {
        this.licenseCheck = licenseCheck;
        this.log4jConfig = log4jConfig;
        // Built once. ImmutableMap.of rejects null values, so a null collection, logger or marker
        // name fails construction here rather than at request time. The JSON shape is
        // {"message_signing": bool, "mongodb": {"enabled", "collection_name"}, "stdout":
        // {"enabled"}, "log4j": {"enabled", "logger_name", "marker_name"}}.
        this.settings = ImmutableMap.of(
                "message_signing", messageSigningEnabled,
                "mongodb", ImmutableMap.of("enabled", mongoEnabled, "collection_name", mongoCollectionName),
                "stdout", ImmutableMap.of("enabled", stdOutEnabled),
                "log4j", ImmutableMap.of("enabled", log4jEnabled, "logger_name", log4jLoggerName, "marker_name", log4jMarkerName));
    }

    /**
     * Callers need the status-read permission on top of authentication, and reading the status
     * records no audit event.
     */
    @GET
    @Operation(summary = "Get the audit log status")
    @RequiresPermissions(AuditLogPermissions.AUDITLOG_STATUS_READ)
    @NoAuditEvent("Read-only")
    public Map<String, Object> status() {
        // Gives exactly three keys: licensed, settings and log4j_appenders. A null from isValid()
        // boxing or from getAppenders() would throw here, since ImmutableMap refuses null values.
        return ImmutableMap.of(
                "licensed", licenseCheck.isValid(),
                "settings", settings,
                "log4j_appenders", log4jConfig.getAppenders());
    }
}
