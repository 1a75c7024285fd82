/*
 * Exposes license management as a JAX-RS resource under the "licenses" path. It reads installed
 * licenses and their statuses, installs, verifies and deletes licenses, reads and acknowledges
 * traffic violation and threshold state, and reports remaining traffic and metrics. Almost every
 * endpoint hands its work to one injected service. The resource itself only checks parameters,
 * chooses between the drawdown activation token path and the daily license path, and turns
 * failures into HTTP errors. Every request needs an authenticated user through the class-level
 * Shiro annotation, and most endpoints add a permission check on top.
 */
package org.zennoren.plugins.license.rest;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoException;

import io.jsonwebtoken.JwtException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.license.LicenseMetricsService;
import org.zennoren.plugins.license.api.DailyLicense;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseService;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdState;
import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.zennoren.plugins.license.rest.model.LicenseMetricsResponse;
import org.zennoren.plugins.license.rest.model.LicenseStatusResponse;
import org.zennoren.plugins.license.rest.model.LicenseValidityResponse;
import org.zennoren.plugins.license.rest.model.TrafficLimitViolationsResponse;
import org.zennoren.plugins.license.rest.model.TrafficThresholdResponse;
import org.zennoren.plugins.license.rest.model.VerificationResult;
import org.zennoren.plugins.license.token.LicenseToken;
import org.zennoren.plugins.license.violations.TrafficLimitViolationService;
import org.zennoren.plugins.license.violations.TrafficLimitViolationSettings;
import org.zennoren.plugins.license.violations.TrafficLimitViolationState;
import org.zennoren.plugins.traffic.TrafficEventDefinitionUtil;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.Duration;

@Tag(name = "System/Licenses", description = "Manage Graylog licenses")
@Path("licenses")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class LicenseResource extends RestResource implements PluginRestResource {
    /**
     * The constructor fills these final collaborators once, and the resource keeps no other state,
     * so concurrent requests share nothing but these services.
     */
    private final AuditEventSender auditEventSender;
    private final LicenseManager licenseManager;
    private final TrafficLimitViolationService trafficLimitViolationService;
    private final TrafficThresholdService trafficThresholdService;
    private final DrawdownLicenseService drawdownLicenseService;
    private final RemainingTrafficDbService remainingTrafficDbService;
    private final LicenseMetricsService licenseMetricsService;

    /**
     * Stores each argument as given, without null checks or any other work.
     */
    @Inject
    public LicenseResource(final AuditEventSender auditEventSender,
                           final LicenseManager licenseManager,
                           final TrafficLimitViolationService trafficLimitViolationService,
                           final TrafficThresholdService trafficThresholdService,
                           final DrawdownLicenseService drawdownLicenseService,
                           final RemainingTrafficDbService remainingTrafficDbService,
                           LicenseMetricsService licenseMetricsService) {
        this.auditEventSender = auditEventSender;
        this.licenseManager = licenseManager;
        this.trafficLimitViolationService = trafficLimitViolationService;
        this.trafficThresholdService = trafficThresholdService;
        this.drawdownLicenseService = drawdownLicenseService;
        this.remainingTrafficDbService = remainingTrafficDbService;
        this.licenseMetricsService = licenseMetricsService;
    }

    /**
     * A license that the manager cannot find becomes a 404 whose message repeats the requested ID.
     * The endpoint is marked for removal, like the other endpoints here that return raw License or
     * LicenseStatus objects.
     */
    @GET
    @Path("{licenseId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Show license with given ID")
    @RequiresPermissions("licenses:read")
    @Deprecated(forRemoval = true)
    public License showLicense(@Parameter(name = "licenseId", required = true)
                               @PathParam("licenseId") @NotBlank String id) {
        final Optional<License> license = this.licenseManager.getLicense(id);

        return license.orElseThrow(() -> new NotFoundException("Couldn't find license with ID " + id));
    }

    /**
     * Returns the manager's collection unchanged, with no paging or filtering; showStatusPaginated
     * is the paged way to list statuses.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Show all installed licenses")
    @RequiresPermissions("licenses:read")
    @Deprecated(forRemoval = true)
    public Collection<License> showLicenses() {
        return this.licenseManager.getLicenses();
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Show status for all installed licenses")
    @RequiresPermissions("licenses:read")
    @Deprecated(forRemoval = true)
    public LicenseStatusResponse showStatus(@Parameter(name = "only_legacy", description = "Only return legacy licenses")
                                            @DefaultValue("false")
                                            @QueryParam("only_legacy") boolean onlyLegacy) {
        // When only_legacy is false, which is the default, the full collection is returned.
        Collection<LicenseStatus> licenseStatuses = this.licenseManager.getLicenseStatuses();
        if (onlyLegacy) {
            // Only statuses whose license reports isDailyLicense are kept, so a setup with no
            // daily licenses gets an empty list, not a 404.
            List<LicenseStatus> legacyList = licenseStatuses.stream().filter(licenseStatus -> licenseStatus.license().isDailyLicense()).toList();
            return LicenseStatusResponse.create(legacyList);
        }
        return LicenseStatusResponse.create(licenseStatuses);
    }

    @GET
    @Path("/status/active")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Show status for currently active license")
    @RequiresPermissions("licenses:read")
    public LicenseListEntity showStatusActive() {
        // An empty Optional from the manager means no license is active, and that becomes a 404.
        return licenseManager.getActiveLicenseEntity().orElseThrow(() -> new NotFoundException("Couldn't find active license"));
    }

    /**
     * Defaults are page 1, 50 per page, sort by expiration_date and ascending order; the allowable
     * values in the schemas only document the API and are not checked here.
     */
    @GET
    @Path("/status/paginated")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Show status for all installed licenses with pagination support")
    @RequiresPermissions("licenses:read")
    public PageListResponse<LicenseListEntity> showStatusPaginated(@Parameter(name = "page")
                                                                   @QueryParam("page")
                                                                   @DefaultValue("1")
                                                                   int page,
                                                                   @Parameter(name = "per_page")
                                                                   @QueryParam("per_page")
                                                                   @DefaultValue("50")
                                                                   int perPage,
                                                                   @Parameter(name = "query")
                                                                   @QueryParam("query")
                                                                   @DefaultValue("")
                                                                   String query,
                                                                   @Parameter(name = "filters")
                                                                   @QueryParam("filters")
                                                                   List<String> filters,
                                                                   @Parameter(name = "sort", required = true,
                                                                           description = "The field to sort the result on",
                                                                           schema = @Schema(allowableValues = {"expiration_date"}))
                                                                   @DefaultValue("expiration_date")
                                                                   @QueryParam("sort") String sort,
                                                                   @Parameter(name = "order", description = "The sort direction",
                                                                           schema = @Schema(allowableValues = {"asc", "desc"}))
                                                                   @DefaultValue("asc")
                                                                   @QueryParam("order") String order) {

        // The manager takes its arguments in a different order than they are declared here: query
        // and filters first, then page, perPage, sort and order. Values are passed through without
        // bounds checks, so a page of 0 reaches the manager unchanged.
        return licenseManager.getLicenseStatusPaginated(query, filters, page, perPage, sort, order);

    }

    /**
     * Only the class-level authentication guards this endpoint; no permission is required, unlike
     * the status endpoints.
     */
    @GET
    @Path("/validity/for-subject")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Check for valid license for given subject")
    public Response validityForSubject(@Parameter(name = "subject") @QueryParam("subject") String subject,
                                       @Parameter(name = "bypass_cache")
                                       @DefaultValue("false")
                                       @QueryParam("bypass_cache") boolean bypassCache) {
        // Null or "" is rejected with a 400, but a whitespace-only subject passes this check and
        // goes on to URI parsing.
        if (Strings.isNullOrEmpty(subject)) {
            throw new BadRequestException("Missing or empty 'subject' parameter");
        }
        // The subject must be valid URI syntax, because URI.create throws IllegalArgumentException
        // otherwise. bypass_cache is passed on unchanged.
        final Optional<LicenseStatus> status = this.licenseManager.getLicenseStatus(URI.create(subject), bypassCache);
        if (status.isPresent()) {
            // Only the valid, expired and violated flags are copied out of the status, so the
            // license itself is never exposed here.
            return Response.ok(LicenseValidityResponse.create(status.get().valid(), status.get().expired(), status.get().violated())).build();
        } else {
            // A subject with no license still gets a 200 with the NO_LICENSE constant, while
            // statusForSubject answers the same case with a 404.
            return Response.ok(LicenseValidityResponse.NO_LICENSE).build();
        }
    }

    @GET
    @Path("/status/for-subject")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get license status for given subject")
    @Deprecated(forRemoval = true)
    public Map<String, LicenseStatus> statusForSubject(@Parameter(name = "subject")
                                                       @QueryParam("subject") String subject,
                                                       @Parameter(name = "bypass_cache")
                                                       @DefaultValue("false")
                                                       @QueryParam("bypass_cache") boolean bypassCache) {
        // Applies the same null-or-empty subject check as validityForSubject.
        if (Strings.isNullOrEmpty(subject)) {
            throw new BadRequestException("Missing or empty 'subject' parameter");
        }
        // A missing status becomes a 404 naming the subject.
        final LicenseStatus status = this.licenseManager.getLicenseStatus(URI.create(subject), bypassCache)
                .orElseThrow(() -> new NotFoundException("No license status for subject " + subject));
        // Wrapping the status in a one-key map makes the JSON body {"status": ...}.
        return ImmutableMap.of("status", status);
    }


    @GET
    @Path("/traffic-limit-violations")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get info about traffic limit violations")
    @RequiresPermissions("notifications:read")
    public TrafficLimitViolationsResponse getTrafficLimitViolations() {
        // When there is no violation state, null is passed to create, so the endpoint still
        // returns a response body rather than a 404.
        return TrafficLimitViolationsResponse.create(trafficLimitViolationService.getViolationState().orElse(null));
    }

    @PUT
    @Path("/traffic-limit-violations/acknowledgement")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Acknowledge traffic violations.")
    @AuditEvent(type = "license:traffic_limit_violation:acknowledged")
    @RequiresPermissions("notifications:delete")
    public Response acknowledgeTrafficLimitViolations() {
        // Acknowledgement needs notifications:delete, not a write permission, and answers 204 with
        // no body.
        trafficLimitViolationService.acknowledge();
        return Response.noContent().build();
    }

    @GET
    @Path("/traffic-threshold")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get info about traffic threshold warning.")
    @RequiresPermissions("notifications:read")
    public TrafficThresholdResponse getTrafficThreshold() {
        // Same pattern as the violations endpoint: an absent threshold state is handed to create
        // as null.
        return TrafficThresholdResponse.create(trafficThresholdService.getState().orElse(null));
    }

    @PUT
    @Path("/traffic-threshold/acknowledgement")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Acknowledge traffic threshold warning.")
    @AuditEvent(type = "license:traffic_threshold:acknowledged")
    @RequiresPermissions("notifications:delete")
    public Response acknowledgeTrafficThreshold() {
        // Also answers 204, and the audit annotation records the acknowledgement.
        trafficThresholdService.acknowledge();
        return Response.noContent().build();
    }

    @GET
    @Path("/traffic-limit-violations/settings")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get settings for traffic limit violations")
    @RequiresPermissions("clusterconfigentry:read")
    public TrafficLimitViolationSettings getTrafficLimitViolationSettings() {
        // Reading these settings is guarded by the cluster config permission rather than the
        // license or notification permissions.
        return trafficLimitViolationService.getSettings();
    }

    @PUT
    @Path("/traffic-limit-violations/settings")
    @Operation(summary = "Update settings for traffic limit violations")
    @AuditEvent(type = "license:traffic_limit_violation_settings:update")
    @RequiresPermissions("clusterconfigentry:edit")
    public Response putTrafficLimitViolationSettings(@Parameter(name = "settings", required = true) TrafficLimitViolationSettings settings) {
        // The deserialized body goes straight to saveSettings, with no validation in this method,
        // and the response is 204.
        trafficLimitViolationService.saveSettings(settings);
        return Response.noContent().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Install new license")
    @AuditEvent(type = "license:license:create")
    @RequiresPermissions("licenses:create")
    public LicenseToken uploadLicense(@Parameter(name = "license", required = true) @NotBlank String token) {
        try {
            // Drawdown activation tokens are detected first and handled entirely by the drawdown
            // service, whose LicenseToken is returned as is; every other token goes through the
            // license manager.
            if (drawdownLicenseService.isDrawdownActivationToken(token)) {
                return drawdownLicenseService.handleLicense(token);
            } else {
                // The saved license is cast to DailyLicense and reduced to its token claims
                // through toLicenseToken.
                return toLicenseToken((DailyLicense) this.licenseManager.saveLicense(token));
            }
        } catch (JwtException e) {
            // A JwtException from parsing or saving becomes a 400, with the parser's message added
            // after the fixed prefix.
            throw new BadRequestException(
                    "Unable to use invalid license: " + e.getMessage(), e);
        } catch (MongoException e) {
            // A duplicate key error means a license with the same key is already stored and
            // becomes a 400. Any other MongoException is rethrown unchanged.
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new BadRequestException("License already exists!");
            } else {
                throw e;
            }
        }
    }

    /**
     * Takes the same input and permission as uploadLicense but stores nothing, which is why no
     * audit event is recorded. Problems come back inside the VerificationResult, not as HTTP
     * errors.
     */
    @POST
    @Path("verify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Verify a license without saving")
    @NoAuditEvent("only verify a license, no changes made in the system")
    @RequiresPermissions("licenses:create")
    public VerificationResult verifyLicense(@Parameter(name = "license", required = true) @NotBlank String token) {
        try {
            if (drawdownLicenseService.isDrawdownActivationToken(token)) {
                LicenseToken licenseToken = drawdownLicenseService.parseToken(token);
                // An expired drawdown token is reported through an expiration result, and the
                // existence check is skipped.
                if (licenseToken.isExpired()) {
                    return VerificationResult.createExpirationResult(licenseToken.expirationDate(), drawdownLicenseService.parseToken(token));
                } else {
                    // For a token that has not expired, any message from tokenExists is returned
                    // as the result's error, beside the parsed token.
                    Optional<String> errMsg = drawdownLicenseService.tokenExists(token);
                    if (errMsg.isPresent()) {
                        return VerificationResult.create(licenseToken, errMsg.get());
                    } else {
                        return VerificationResult.create(drawdownLicenseService.parseToken(token), null);
                    }
                }
            } else {
                DailyLicense license = (DailyLicense) this.licenseManager.parseLicense(token);
                // The existence check comes before the expiry check, so a license that is already
                // installed and expired is reported as "License already exists!", not as expired.
                if (licenseManager.getLicense(license.id()).isPresent()) {
                    return VerificationResult.create(toLicenseToken(license), "License already exists!");
                }
                if (license.isExpired()) {
                    return VerificationResult.createExpirationResult(license.expirationDate(), toLicenseToken(license));
                }
                // A null error message marks a license that can be installed.
                return VerificationResult.create(toLicenseToken(license), null);
            }
        } catch (Exception e) {
            // Any exception, including a failed cast to DailyLicense, becomes a result with no
            // token. If the exception has no message, its class name is used instead, so a
            // NullPointerException without a message ends the text with
            // "java.lang.NullPointerException".
            return VerificationResult.create(null, "Unable to parse license. Check if required fields are missing: " +
                    MoreObjects.firstNonNull(e.getMessage(), e.getClass().getCanonicalName()));
        }
    }

    /**
     * Both IDs are optional query parameters, but at least one must be present.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Delete license and/or contract with given ID")
    @AuditEvent(type = "license:license:delete")
    @RequiresPermissions("licenses:delete")
    public void deleteLicense(@Parameter(name = "license_id")
                              @QueryParam("license_id") @Nullable String licenseId,
                              @Parameter(name = "contract_id")
                              @QueryParam("contract_id") @Nullable String contractId) {
        // Only the IDs that were actually given go into the audit context, so a call with just
        // contract_id records a single entry.
        final Map<String, Object> auditContext = new HashMap<>();
        if (licenseId != null) {
            auditContext.put("license_id", licenseId);
        }
        if (contractId != null) {
            auditContext.put("contract_id", contractId);
        }
        // The request is audited before the IDs are checked, so a call with neither ID still
        // records delete_request with an empty context before the 400 below.
        auditEventSender.success(AuditActor.user(getCurrentUser().getName()), "license:license:delete_request", auditContext);
        // contract_id wins over license_id: when both are given, only the contract is removed, and
        // the license ID appears only in the audit context.
        if (contractId != null) {
            this.licenseManager.removeContract(contractId);
            // Status is recomputed after the removal. Contract removal also calls checkout on the
            // drawdown service, which plain license removal does not do.
            this.licenseManager.checkStatus();
            this.drawdownLicenseService.checkout();
        } else if (licenseId != null) {
            this.licenseManager.removeLicense(licenseId);
            this.licenseManager.checkStatus();
        } else {
            // This is reached only when both IDs are null.
            throw new BadRequestException("License ID or contract ID is required");
        }
    }

    /**
     * Copies the seven standard claims of the license into a LicenseToken: id, issuer, subject,
     * audience, issue date, expiration date and not-before date. Nothing else is carried over.
     */
    private LicenseToken toLicenseToken(DailyLicense license) {
        return LicenseToken.builder()
                .id(license.id())
                .issuer(license.issuer())
                .subject(license.subject())
                .audience(license.audience())
                .issueDate(license.issueDate())
                .expirationDate(license.expirationDate())
                .notBeforeDate(license.notBeforeDate())
                .build();
    }

    /**
     * Only authentication is required here, with no permission check.
     */
    @GET
    @Path("traffic-remaining")
    @Operation(summary = "Get the time series data for remaining provisioned traffic")
    public Map<ZonedDateTime, Long> getRemaining(@Parameter(name = "days", description = "For how many days the traffic stats should be returned")
                                                 @QueryParam("days") @DefaultValue("30") int days,
                                                 @Parameter(name = "includeToday", description = "Whether the traffic should include up to the current date/time (in UTC).")
                                                 @QueryParam("includeToday") @DefaultValue("true") boolean includeToday) {
        // days becomes a Joda standard-day duration, so the default 30 becomes 30 × 24 hours.
        // includeToday is passed on unchanged.
        return remainingTrafficDbService.remainingOfLastDays(Duration.standardDays(days), includeToday);
    }

    @GET
    @Path("metrics")
    @Operation(summary = "Get the stats for consumed and remaining provisioned traffic")
    public LicenseMetricsResponse getMetrics() {
        // The metrics response comes straight from the metrics service, without any request
        // parameters.
        return licenseMetricsService.getMetrics();
    }

    @GET
    @Path("event-definitions")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get predefined event definitions for traffic monitoring")
    public List<EventDefinitionDto> getEventDefinitions() {
        // Returns the list from the static utility directly, without using any injected service.
        return TrafficEventDefinitionUtil.getAvailable();
    }

}
