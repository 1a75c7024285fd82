/*
 * Serves the /ai/terms REST endpoints. Through them an authenticated user reads AI terms versions,
 * lists and adds their own consents, and checks whether they have accepted the latest terms. Calls
 * delegate to TermsAndConsentsService, and consent calls are keyed by the calling user's name from
 * UserContext. acceptance combines the site-wide AI switch from cluster config, latestTerms and
 * the user's consents to report status. The other methods are thin pass-throughs whose exceptions
 * reach the JAX-RS layer.
 */
package org.zennoren.plugins.aiservice.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.securityapp.investigations.ai.config.AIClusterConfig;
import org.zennoren.plugins.securityapp.investigations.ai.response.Consent;
import org.zennoren.plugins.securityapp.investigations.ai.response.ConsentsListResponse;
import org.zennoren.plugins.securityapp.investigations.ai.response.TermsAcceptanceResponse;
import org.zennoren.plugins.securityapp.investigations.ai.response.TermsResponse;
import org.zennoren.plugins.securityapp.investigations.ai.response.TermsVersion;
import org.zennoren.plugins.securityapp.investigations.ai.service.TermsAndConsentsService;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The class-level RequiresAuthentication means each endpoint acts for the logged-in user.
 */
@Tag(name = "AI/Terms", description = "Managing Terms acceptance for AI features")
@Path("/ai/terms")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
public class TermsAcceptanceResource extends RestResource implements PluginRestResource {
    private final TermsAndConsentsService termsAndConsentsService;
    private final ClusterConfigService clusterConfigService;

    @Inject
    public TermsAcceptanceResource(TermsAndConsentsService termsAndConsentsService,
                                   ClusterConfigService clusterConfigService
    ) {
        this.termsAndConsentsService = termsAndConsentsService;
        this.clusterConfigService = clusterConfigService;
    }

    /**
     * Answers 409 with a plain-text message when AI is switched off, otherwise 200 with the
     * acceptance status. The 404 comes from latestTerms when no terms exist.
     */
    @GET
    @Path("/acceptance")
    @Operation(summary = "Provides details about acceptance status of latest terms version")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Acceptance status of the latest terms version",
                    content = @Content(schema = @Schema(implementation = TermsAcceptanceResponse.class))),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Terms or user consents not found"),
            @ApiResponse(responseCode = "409",
                    description = "AI Functionality is disabled site-wide"),
            @ApiResponse(responseCode = "429", description = "Too many requests")
    })
    public Response acceptance(@Context UserContext userContext) {
        // A missing AIClusterConfig counts as enabled, so AI stays on until a stored config turns
        // it off.
        final Boolean aiEnabled = Optional.ofNullable(clusterConfigService.get(AIClusterConfig.class))
                .map(AIClusterConfig::aiEnabled)
                .orElse(true);
        if (!aiEnabled) {
            return Response.status(Response.Status.CONFLICT)
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN)
                    .entity("AI Functionality is disabled site-wide")
                    .build();
        }

        final var userName = userContext.getUser().getName();
        // Latest terms are fetched before consents, so missing terms end the call with a
        // NotFoundException without querying consents.
        var latestTerms = latestTerms();
        final ConsentsListResponse usersConsentsResponse = termsAndConsentsService.consents(userName);
        final List<Consent> consents = usersConsentsResponse.consents();

        // The user has accepted when any consent's termsVersion equals the latest version.
        // Objects.equals lets a null version on either side compare without a
        // NullPointerException.
        final boolean hasLatest = consents.stream()
                .anyMatch(consent -> Objects.equals(consent.termsVersion(), latestTerms.version()));

        // Replies with a new TermsVersion holding only the latest version and date and an empty
        // third value, rather than the full latestTerms object.
        if (hasLatest) {
            return Response.ok().entity(new TermsAcceptanceResponse(
                    true,
                    "Latest terms accepted",
                    new TermsVersion(latestTerms.version(), latestTerms.date(), ""))
            ).build();
        } else {
            // Still answers 200, not an error. An empty consents list reports that the terms were
            // never accepted. Otherwise, for example when consents exist only for version 1 and
            // the latest is 2, the message names whatever latestVersion() reports, or ends with
            // nothing after the text when that is empty. The full latest terms are returned so the
            // client can show them.
            return Response.ok()
                    .entity(new TermsAcceptanceResponse(
                            false,
                            consents.isEmpty()
                                    ? "Terms never accepted"
                                    : "Terms accepted in old version " + usersConsentsResponse.latestVersion().orElse(""),
                            latestTerms
                    ))
                    .build();
        }
    }

    /**
     * Returns every terms version as the service reports it, without checking the AI switch.
     */
    @GET
    @Path("/all")
    @Operation(summary = "Retrieves all terms and condition of AI investigation summary generation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns all terms", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Terms not found"),
            @ApiResponse(responseCode = "429", description = "Too many requests")
    })
    public TermsResponse allTerms() {
        return termsAndConsentsService.terms();
    }


    /**
     * Lists only the caller's own consents, since the name comes from the authenticated
     * UserContext, not from the request.
     */
    @GET
    @Path("/consents")
    @Operation(summary = "Retrieves all consents of a user invoking this call")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns user consents", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Terms not found"),
            @ApiResponse(responseCode = "429", description = "Too many requests")
    })
    public ConsentsListResponse consents(@Context UserContext userContext) {
        return termsAndConsentsService.consents(userContext.getUser().getName());
    }

    /**
     * Records that the caller accepted the version given in the path, and the annotation emits an
     * audit event of the stated type.
     */
    @PUT
    @Path("/consents/{terms_and_conditions_version}")
    @Operation(summary = "Accepts terms and condition with certain version for certain user")
    @ApiResponses(value = {
            @ApiResponse(description = "Success"),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Terms not found"),
            @ApiResponse(responseCode = "429", description = "Too many requests")
    })
    @AuditEvent(type = "investigations:ai_terms_and_conditions:accept")
    public Response addConsent(@Parameter(name = "terms_and_conditions_version", required = true) @PathParam("terms_and_conditions_version") String termsVersion,
                               @Context UserContext userContext) {
        // The service's integer result becomes the HTTP status as is, with no body; the version
        // string is passed on unchecked here.
        return Response.status(termsAndConsentsService.addConsent(userContext.getUser().getName(), termsVersion)).build();
    }

    /**
     * acceptance also calls this directly. An absent latest entry becomes a NotFoundException, so
     * callers never receive null.
     */
    @GET
    @Path("/latest")
    @Operation(summary = "Retrieves latest terms and condition of AI investigation summary generation")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns latest terms", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "401", description = "Not authorized"),
            @ApiResponse(responseCode = "404", description = "Terms not found"),
            @ApiResponse(responseCode = "429", description = "Too many requests")
    })
    public TermsVersion latestTerms() {
        return termsAndConsentsService.terms().latest().orElseThrow(() -> {
            return new NotFoundException("Could not retrieve terms for AI summary generation");
        });
    }
}
