/*
 * Serves REST endpoints under email_notification_defaults to read and replace the email
 * notification defaults kept in cluster configuration. Both endpoints run the license check first
 * and fail with status 402 when it does not pass. A read falls back to a default built from false
 * and two nulls when nothing is stored. An update writes the request body and then reads the
 * stored value back, so the response shows what cluster configuration now holds.
 */
package org.zennoren.plugins.customization.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.customization.license.CustomizationLicenseCheck;
import org.zennoren.plugins.customization.storage.EmailNotificationDefaults;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Tag(name = "Customization/EmailNotificationDefaults", description = "Manage Email Notification Defaults")
@PublicCloudAPI
@RequiresAuthentication
@Path("email_notification_defaults")
@Produces(MediaType.APPLICATION_JSON)
public class EmailNotificationDefaultsResource extends RestResource implements PluginRestResource {

    public static Logger LOG = LoggerFactory.getLogger(EmailNotificationDefaultsResource.class);

    private static final String LICENSE_ERROR_MESSAGE = "A valid Enterprise license is required in order to Customize Email Template Defaults";
    /**
     * HTTP 402 (Payment Required) is returned by both endpoints when the license check fails.
     */
    private static final int LICENSE_ERROR_STATUS = 402;

    private final CustomizationLicenseCheck licenseChecker;
    private final ClusterConfigService clusterConfigService;

    @Inject
    public EmailNotificationDefaultsResource(CustomizationLicenseCheck licenseChecker,
                                             ClusterConfigService clusterConfigService) {
        this.licenseChecker = licenseChecker;
        this.clusterConfigService = clusterConfigService;
    }

    @Operation(summary = "Get existing email notification defaults")
    @GET
    @RequiresPermissions("email_notification_defaults:read")
    @NoAuditEvent("No audit for read-only usage")
    public EmailNotificationDefaults getEmailNotificationDefaults() {
        checkEnterpriseLicense();

        // If no defaults are stored yet, a new instance built from false and two null values is
        // returned; this method writes nothing itself.
        return clusterConfigService.getOrDefault(EmailNotificationDefaults.class, new EmailNotificationDefaults(false, null, null));
    }

    @Operation(summary = "Update email notification defaults")
    @POST
    @RequiresPermissions("email_notification_defaults:update")
    @AuditEvent(type = "customization:email_notification_defaults:update")
    public EmailNotificationDefaults updateEmailNotificationDefaults(@RequestBody(required = true) EmailNotificationDefaults request) {
        checkEnterpriseLicense();

        // The request body is written as the whole defaults object, replacing whatever was stored
        // before.
        clusterConfigService.write(request);

        // Reading back after the write returns the value cluster configuration now holds, instead
        // of echoing the request.
        return clusterConfigService.get(EmailNotificationDefaults.class);
    }

    /**
     * Guard shared by both endpoints: it returns on a valid license, otherwise it throws a
     * WebApplicationException with the message and status 402 before any cluster configuration
     * access.
     */
    private void checkEnterpriseLicense() {
        if (licenseChecker.isValid()) {
            return;
        }
        throw new WebApplicationException(LICENSE_ERROR_MESSAGE, LICENSE_ERROR_STATUS);
    }
}
