/*
 * JAX-RS endpoints under "licenses" for listing, inspecting, installing, verifying and deleting
 * licenses, all requiring an authenticated user. Storage and parsing go through LicenseService,
 * per-license status through LicenseChecker, and status by subject through LicenseManager. Lookups
 * that find nothing become 404, and bad input or invalid tokens become 400. The verify path is the
 * exception: it reports problems in its response body instead. Install and delete are tagged with
 * audit event types, and delete also sends its own audit event.
 */
package org.zennoren.plugins.license.rest;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.mongodb.DuplicateKeyException;

import io.jsonwebtoken.JwtException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.LicenseChecker;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.rest.model.LicenseStatusResponse;
import org.zennoren.plugins.license.rest.model.VerificationResult;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.hibernate.validator.constraints.NotBlank;

@Api(value = "System/Licenses", description = "Manage Graylog licenses")
@Path("licenses")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class LicenseResource extends RestResource implements PluginRestResource {

    private final LicenseService licenseService;

    private AuditEventSender auditEventSender;
    private final LicenseChecker licenseChecker;
    private final LicenseManager licenseManager;

    @Inject
    public LicenseResource(LicenseService licenseService, AuditEventSender auditEventSender, LicenseChecker licenseChecker, LicenseManager licenseManager) {
        // Only the license service is null-checked, so a null there fails at construction rather
        // than on the first request.
        this.licenseService = Objects.requireNonNull(licenseService);
        this.auditEventSender = auditEventSender;
        this.licenseChecker = licenseChecker;
        this.licenseManager = licenseManager;
    }

    @GET
    @Path("{licenseId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Show license with given ID")
    public License showLicense(@ApiParam(name = "licenseId", required = true)
                               @PathParam("licenseId") @NotBlank String id) {
        final Optional<License> license = licenseService.getLicense(id);

        // An absent license becomes a NotFoundException, which JAX-RS answers with 404 and a
        // message naming the requested ID.
        return license.orElseThrow(() -> new NotFoundException("Couldn't find license with ID " + id));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Show all installed licenses")
    public Collection<License> showLicenses() {
        return licenseService.getLicenses();
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Show status for all installed licenses")
    public LicenseStatusResponse showStatus() {
        // Each installed license is checked one by one through LicenseChecker, and the results are
        // wrapped in one response in the order getLicenses returns them. No licenses gives an
        // empty list.
        return LicenseStatusResponse.create(licenseService.getLicenses().stream()
                .map(licenseChecker::checkLicenseStatus)
                .collect(Collectors.toList()));
    }

    @GET
    @Path("/status/for-subject")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get license status for given subject")
    public Map<String, LicenseStatus> statusForSubject(@ApiParam(name ="subject") @QueryParam("subject") String subject) {
        // Rejects both a missing query parameter (null) and an empty value before URI parsing. A
        // non-empty but malformed value makes URI.create throw IllegalArgumentException.
        if (Strings.isNullOrEmpty(subject)) {
            throw new BadRequestException("Missing or empty 'subject' parameter");
        }
        final LicenseStatus status = licenseManager.getLicenseStatus(URI.create(subject))
                .orElseThrow(() -> new NotFoundException("No license status for subject " + subject));

        // The status is wrapped in a one-entry map so the JSON body is an object with a "status"
        // key.
        return ImmutableMap.of("status", status);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Install new license")
    @AuditEvent(type = "license:license:create")
    public License uploadLicense(@ApiParam(name = "license", required = true)
                                 @NotBlank String token) {
        // Parses, validates and stores the token in one call. A JWT problem becomes 400 with the
        // parser's message, and a duplicate key from the store becomes 400 saying the license
        // already exists.
        try {
            return licenseService.loadLicense(token);
        } catch (JwtException e) {
            throw new BadRequestException("Unable to use invalid license: " + e.getMessage(), e);
        } catch (DuplicateKeyException dupEx) {
            throw new BadRequestException("License already exists!");
        }
    }

    @POST
    @Path("verify")
    @NoAuditEvent("only verify a license, no changes made in the system")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Verify a license without saving")
    public VerificationResult verifyLicense(@ApiParam(name = "license", required = true)
                                 @NotBlank String token) {
        // Stores nothing and reports every outcome as a VerificationResult, including parse
        // failures. The result holds the license (or null) and an error message (or null on
        // success).
        try {
            final License license = licenseService.parseLicense(token);

            // The existence check runs before the expiry check, so an installed license that has
            // expired is reported as already existing.
            if (licenseService.getLicense(license.id()).isPresent()) {
                return VerificationResult.create(license, "License already exists!");
            }

            if (license.isExpired()) {
                final String expirationDate = license.expirationDate().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                return VerificationResult.create(license, "License expired at " + expirationDate);
            }

            return VerificationResult.create(license, null);
        } catch (Exception e) {
            // Catches any exception. When the exception has no message, its canonical class name
            // is shown instead.
            return VerificationResult.create(null, "Unable to parse license. Check if required fields are missing: " + MoreObjects.firstNonNull(e.getMessage(), e.getClass().getCanonicalName()));
        }
    }

    @DELETE
    @Path("{licenseId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete license with given ID")
    @AuditEvent(type = "license:license:delete")
    public void deleteLicense(@ApiParam(name = "licenseId", required = true)
                              @PathParam("licenseId") @NotBlank String id) {
        // The delete request is audited with the license ID and the current user name before
        // removal, so it is recorded even if removeLicense then throws.
        final ImmutableMap<String, Object> auditContext = ImmutableMap.of("licenseId", id);
        auditEventSender.success(AuditActor.user(getCurrentUser().getName()), "license:license:delete_request", auditContext);
        licenseService.removeLicense(id);
    }

}
