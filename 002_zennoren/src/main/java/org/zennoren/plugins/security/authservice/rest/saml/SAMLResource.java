/*
 * Serves the browser-facing SAML endpoints for the active "saml" authentication backend: starting
 * a login at the IdP, consuming the IdP's login response at the ACS, and answering IdP-sent logout
 * requests. Each request looks up the active backend and its team-sync settings and builds a fresh
 * SAMLConfig, from which per-request validators and message builders are made. A login response is
 * wrapped in a TypedBearerToken and handed to SessionCreator, and the resulting session becomes an
 * authentication cookie on a 303 redirect to a relay-state target kept under the SP base URL. A
 * logout request is parsed, matched to a user, validated, used to stop that user's matching
 * sessions, and answered with a LogoutResponse over whichever IdP logout binding is configured.
 */
package org.zennoren.plugins.security.authservice.rest.saml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.Subject;
import org.glassfish.grizzly.http.server.Request;
import org.zennoren.plugins.security.authservice.backend.saml.OpenSAMLParser;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnPostRequest;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRedirectRequest;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestDTO;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestService;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLBinding;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLException;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMessageBuilder;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMetadataRefresher;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLSessionAuthContext;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLValidationResult;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLValidator;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.rest.RestTools;
import org.graylog2.rest.resources.system.CookieFactory;
import org.graylog2.security.sessions.SessionDTO;
import org.graylog2.security.sessions.SessionService;
import org.graylog2.shared.rest.NonApiResource;
import org.graylog2.shared.rest.SkipCSRFProtection;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.AuthenticationServiceUnavailableException;
import org.graylog2.shared.security.SessionCreator;
import org.graylog2.shared.security.ShiroSecurityContext;
import org.graylog2.shared.security.TypedBearerToken;
import org.graylog2.shared.users.UserService;
import org.graylog2.utilities.IpSubnet;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the following SAML endpoints:
 * <ul>
 *     <li>SP-initiated SAML login</li>
 *     <li>Assertion Consumer Service (ACS)</li>
 *     <li>Single Logout Service (SLO)</li>
 * </ul>
 */
@Path("/saml")
@Tag(name = "SAML")
@NonApiResource(prefix = SAMLResource.PREFIX)
public class SAMLResource extends RestResource {
    /**
     * Used as the prefix in this class's NonApiResource annotation.
     */
    public static final String PREFIX = "/sso";
    private static final Logger LOG = LoggerFactory.getLogger(SAMLResource.class);
    /**
     * Name of the query parameter that authnFailureRedirect appends to the redirect target; its
     * value is the Base64 of the JSON-serialized SAMLFailureCause.
     */
    private static final String FAILURE_CAUSE_QUERY_PARAM_NAME = "_saml_login_error_";

    private final SessionCreator sessionCreator;
    private final NodeId nodeId;
    private final CookieFactory cookieFactory;
    private final GlobalAuthServiceConfig globalAuthServiceConfig;
    private final DBAuthServiceBackendService dbAuthServiceBackendService;
    private final DBTeamSyncBackendsService dbTeamSyncBackendsService;
    private final SAMLConfig.Factory samlConfigFactory;
    private final SAMLMessageBuilder.Factory samlMessageBuilderFactory;
    private final SAMLAuthnRequestService samlAuthnRequestService;
    private final SAMLMetadataRefresher samlMetadataRefresher;
    private final Clock clock;
    private final DefaultSecurityManager securityManager;
    private final SAMLValidator.Factory samlValidatorFactory;
    private final ObjectMapper objectMapper;
    private final AuditEventSender auditEventSender;
    private final SessionService sessionService;
    private final UserService userService;
    /**
     * Passed with grizzlyRequest to RestTools when resolving the client address that is handed to
     * SessionCreator on login.
     */
    private final Set<IpSubnet> trustedSubnets;
    private final Request grizzlyRequest;

    /**
     * Only stores collaborators; the active backend and its config are looked up again on each
     * request, so a change of active backend applies to the next call without re-creating this
     * resource.
     */
    @Inject
    public SAMLResource(SessionCreator sessionCreator, NodeId nodeId, CookieFactory cookieFactory, GlobalAuthServiceConfig globalAuthServiceConfig, DBAuthServiceBackendService dbAuthServiceBackendService, DBTeamSyncBackendsService dbTeamSyncBackendsService, SAMLConfig.Factory samlConfigFactory, SAMLMessageBuilder.Factory samlMessageBuilderFactory, SAMLAuthnRequestService samlAuthnRequestService, SAMLMetadataRefresher samlMetadataRefresher, Clock clock, DefaultSecurityManager securityManager, SAMLValidator.Factory samlValidatorFactory, ObjectMapper objectMapper, AuditEventSender auditEventSender, SessionService sessionService, UserService userService, @Named("trusted_proxies") Set<IpSubnet> trustedSubnets, @Context Request grizzlyRequest) {
        this.sessionCreator = sessionCreator;
        this.nodeId = nodeId;
        this.cookieFactory = cookieFactory;
        this.globalAuthServiceConfig = globalAuthServiceConfig;
        this.dbAuthServiceBackendService = dbAuthServiceBackendService;
        this.dbTeamSyncBackendsService = dbTeamSyncBackendsService;
        this.samlConfigFactory = samlConfigFactory;
        this.samlMessageBuilderFactory = samlMessageBuilderFactory;
        this.samlAuthnRequestService = samlAuthnRequestService;
        this.samlMetadataRefresher = samlMetadataRefresher;
        this.clock = clock;
        this.securityManager = securityManager;
        this.samlValidatorFactory = samlValidatorFactory;
        this.objectMapper = objectMapper;
        this.auditEventSender = auditEventSender;
        this.sessionService = sessionService;
        this.userService = userService;
        this.trustedSubnets = trustedSubnets;
        this.grizzlyRequest = grizzlyRequest;
    }

    /**
     * AssertionConsumerService (ACS) endpoint handling the POST binding
     * @param samlResponse The SAML response document from the IdP (Base 64 encoded)
     * @param relayState Optional URL where the user is redirected after a successful login
     * @param requestContext the JAX-RS request context
     * @return the HTTP response object to be served to the browser
     */
    @POST
    @Path("/acs")
    @Operation(summary = "SAML Assertion Consumer Service (POST binding)")
    @NoAuditEvent("The SessionCreator will log an audit event for the login attempt.")
    @SkipCSRFProtection("We must skip CSRF protection because the IdP submits an HTML form directly to this resource.")
    public Response postACS(@FormParam("SAMLResponse") String samlResponse,
                            @FormParam("RelayState") String relayState,
                            @Context ContainerRequestContext requestContext) {
        // Rejects null, empty and whitespace-only values before any config lookup, so a missing
        // parameter yields 400 even when no SAML backend is active.
        if (StringUtils.isBlank(samlResponse)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLResponse parameter").build();
        }

        // The token carries the raw Base64 form value; the "saml-post" type tag distinguishes it
        // from the redirect variant, which carries the whole request URI instead.
        final TypedBearerToken authToken = new TypedBearerToken(samlResponse, AuditActor.system(nodeId), "saml-post");
        // Throws ServiceUnavailableException (503) when the active backend is missing or not of
        // type "saml".
        final URI spBaseUri = getActiveSamlConfig().spBaseUrl();
        return doAuthenticate(spBaseUri, relayState, requestContext, authToken);
    }

    /**
     * AssertionConsumerService (ACS) endpoint handling the Redirect binding
     * @param samlResponse The SAML response document from the IdP (Base 64 encoded)
     * @param relayState Optional URL where the user is redirected after a successful login
     * @param requestContext the JAX-RS request context
     * @return the HTTP response object to be served to the browser
     */
    @GET
    @Path("/acs")
    @Operation(summary = "SAML Assertion Consumer Service (Redirect binding)")
    public Response getACS(@QueryParam("SAMLResponse") String samlResponse,
                           @QueryParam("RelayState") String relayState,
                           @Context ContainerRequestContext requestContext) {
        // Same blank check as the POST variant: a missing response yields 400 before any config
        // lookup.
        if (StringUtils.isBlank(samlResponse)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLResponse parameter").build();
        }

        // The redirect binding is authenticated with the full request URI, including its query parameters
        final String uri = requestContext.getUriInfo().getRequestUri().toString();
        // The "saml-redirect" tag marks the token value as a full URI rather than a bare encoded
        // response.
        final TypedBearerToken authToken = new TypedBearerToken(uri, AuditActor.system(nodeId), "saml-redirect");
        final URI spBaseUri = getActiveSamlConfig().spBaseUrl();
        return doAuthenticate(spBaseUri, relayState, requestContext, authToken);
    }

    /**
     * Shared by both ACS bindings: it ends any existing login, works out the client address and
     * redirect target, then asks SessionCreator to log in with the token. Success and failure both
     * redirect to the same target, with failures carrying their cause as a query parameter instead
     * of a cookie.
     */
    private Response doAuthenticate(URI spBaseUri, String relayState, ContainerRequestContext requestContext, TypedBearerToken authToken) {
        // If the user is already logged in, we log them out first.
        authenticatedRequestSubject(requestContext)
                .ifPresent(subject -> {
                    // Captured before logout so the audit event names the user who held the
                    // session being ended.
                    final String currentUserName = Optional.ofNullable(getCurrentUser()).map(User::getName).orElse("unknown");
                    // Checked before logout because logout ends the session; the session-delete
                    // audit event is only sent when a session existed.
                    final boolean withSession = subject.getSession(false) != null;
                    AuthServiceBackend.log.info("User \"{}\" is already authenticated, logging out before re-authenticating.", currentUserName);
                    subject.logout();
                    if (withSession) {
                        auditEventSender.success(AuditActor.user(currentUserName), "server:session:delete");
                    }
                });

        // The client address comes from the Grizzly request, with trustedSubnets passed along for
        // proxy handling.
        final String host = RestTools.getRemoteAddrFromRequest(grizzlyRequest, trustedSubnets);
        // Computed before login so the success and failure redirects agree on one target.
        final URI redirectTarget = acsRedirectURI(spBaseUri, relayState);

        final Optional<NewCookie> cookie;
        try {
            // An empty Optional from login means the token was rejected; a present session is
            // turned into the authentication cookie using the request context.
            cookie = sessionCreator.login(host, authToken).map(session -> cookieFactory.createAuthenticationCookie(session, requestContext));
        } catch (AuthenticationServiceUnavailableException e) {
            // An unavailable backend becomes a 503 failure cause on the redirect rather than an
            // error page, so the browser still lands in the application.
            AuthServiceBackend.log.warn("Authentication service unavailable", e);
            final SAMLFailureCause samlFailureCause = new SAMLFailureCause("The authentication service is currently unavailable. Please try again later.", Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
            return authnFailureRedirect(redirectTarget, samlFailureCause);
        }

        // Rejected credentials become a 401 failure cause on the same redirect target.
        if (cookie.isEmpty()) {
            final SAMLFailureCause samlFailureCause = new SAMLFailureCause("Authentication failed.", Response.Status.UNAUTHORIZED.getStatusCode());
            return authnFailureRedirect(redirectTarget, samlFailureCause);
        }

        // 303 See Other makes the browser follow with GET, so the IdP's POSTed form is not
        // resubmitted to the target.
        return withCommonSamlHeaders(Response.seeOther(redirectTarget)
                .cookie(cookie.get())).build();
    }

    /**
     * Initiates the SP-initiated SAML login flow by sending the user's browser to the IdP where the user can
     * authenticate.
     * @return a redirect to the IdP's SSO redirect binding endpoint or an auto-submitting form for its POST binding endpoint
     */
    @GET
    @Path("/login")
    @Operation(summary = "Initiate SP-initiated SAML login flow")
    public Response initiateLogin(@QueryParam("relayState") @Nullable String relayState,
                                  @Context ContainerRequestContext requestContext) {
        // Config is resolved, and IdP metadata possibly refreshed, before the already-logged-in
        // check, so with no active SAML backend even an authenticated user gets 503 here.
        final AuthServiceBackendDTO samlBackend = getActiveSamlBackendDTO();
        final SAMLTeamSyncBackendConfig teamSyncBackend = getActiveSamlTeamSyncBackend(samlBackend);
        final SAMLConfig samlConfig = getSamlConfigWithRefresh(samlBackend, teamSyncBackend);
        final SAMLMessageBuilder messageBuilder = samlMessageBuilderFactory.create(samlConfig);

        // Users who are already authenticated are sent straight to the SP base URL
        if (authenticatedRequestSubject(requestContext).isPresent()) {
            final URI spBaseUri = getActiveSamlConfig().spBaseUrl();
            // Returns 302 Found to the SP base URL without creating an AuthnRequest.
            return withCommonSamlHeaders(Response.status(Response.Status.FOUND).location(spBaseUri)).build();
        }

        // The redirect binding is chosen whenever its URL is configured, even if a POST binding
        // URL is also set.
        if (samlConfig.idpSSOServiceRedirectBindingURL().isPresent()) {
            final SAMLAuthnRedirectRequest redirect = messageBuilder.buildAuthnRedirectRequest(relayState);
            // The request ID is stored with its backend and creation time before the browser is
            // sent away, so the record exists by the time the IdP's response reaches the ACS.
            storeAuthnRequestForResponseMatching(samlBackend, redirect.requestId());
            return withCommonSamlHeaders(Response.status(Response.Status.FOUND).location(redirect.location())).build();
        }

        if (samlConfig.idpSSOServicePOSTBindingURL().isPresent()) {
            // The POST request is built without the relay state; postResponseBuilder adds the
            // relay state as its own hidden form field.
            final SAMLAuthnPostRequest post = messageBuilder.buildAuthnPostRequest();
            storeAuthnRequestForResponseMatching(samlBackend, post.requestId());
            return postResponseBuilder("SAMLRequest", post.authnRequest(), relayState, samlConfig.idpSSOServicePOSTBindingURL().get())
                    .build();
        }

        // Reached only when the IdP config has neither SSO binding URL; the caller gets 500.
        throw new InternalServerErrorException("Neither redirect nor POST binding URL is configured for the SAML IdP");
    }

    /**
     * Only the login path uses this refresh: with refresh DISABLED the stored backend config is
     * used as is, otherwise the refresher returns the config for that backend ID, possibly with
     * updated IdP metadata. ACS and logout build their config from the stored backend through
     * getActiveSamlConfig.
     */
    private SAMLConfig getSamlConfigWithRefresh(AuthServiceBackendDTO samlBackend, SAMLTeamSyncBackendConfig teamSyncBackend) {
        final SAMLAuthServiceBackendConfig samlBackendConfig = (SAMLAuthServiceBackendConfig) samlBackend.config();
        if (samlBackendConfig.idpMetadataRefresh() == SAMLAuthServiceBackendConfig.MetadataRefresh.DISABLED) {
            return samlConfigFactory.create(samlBackendConfig, teamSyncBackend);
        }

        final SAMLAuthServiceBackendConfig updatedConfig = samlMetadataRefresher.refresh(samlBackend.id(), samlBackendConfig);
        return samlConfigFactory.create(updatedConfig, teamSyncBackend);
    }

    /**
     * createdAt comes from the injected clock and is stored in UTC, whatever the server's default
     * zone.
     */
    private void storeAuthnRequestForResponseMatching(AuthServiceBackendDTO samlBackend, String requestId) {
        samlAuthnRequestService.create(SAMLAuthnRequestDTO.builder()
                .authBackendId(samlBackend.id())
                .requestId(requestId)
                .createdAt(clock.instant().atZone(ZoneOffset.UTC))
                .build());
    }

    /**
     * Handles the Single Logout Service (SLO) request from the IdP (POST binding)
     * @param samlRequest SAML LogoutRequest containing the SessionIndex
     * @param relayState Optional URL where the user is redirected after a successful logout
     * @param requestContext The JAX-RS request context
     * @return the HTTP response object to be served to the browser
     */
    @POST
    @Path("/logout")
    @Operation(summary = "SAML Single Logout Service (POST binding)")
    @NoAuditEvent("Audit event for successful logout will be logged explicitly after performing the logout.")
    @SkipCSRFProtection("We must skip CSRF protection because the IdP submits an HTML form directly to this resource.")
    public Response postLogout(@FormParam("SAMLRequest") String samlRequest,
                               @FormParam("RelayState") @Nullable String relayState,
                               @Context ContainerRequestContext requestContext) {
        // A missing or blank SAMLRequest gets a plain 400, not a SAML LogoutResponse, because
        // there is no request to answer.
        if (StringUtils.isBlank(samlRequest)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLRequest parameter").build();
        }
        // The form value is passed unchanged; the POST binding tells the parser to treat it as a
        // Base64-encoded document.
        return doLogout(samlRequest, SAMLBinding.POST, relayState, requestContext);
    }

    /**
     * Handles the Single Logout Service (SLO) request from the IdP (Redirect binding)
     * @param samlRequest SAML LogoutRequest containing the SessionIndex
     * @param relayState Optional argument where the user is redirected after a successful logout
     * @param requestContext The JAX-RS request context
     * @return the HTTP response object to be served to the browser
     */
    @GET
    @Path("/logout")
    @Operation(summary = "SAML Single Logout Service (Redirect binding)")
    public Response getLogout(@QueryParam("SAMLRequest") String samlRequest,
                              @QueryParam("RelayState") String relayState,
                              @Context ContainerRequestContext requestContext) {
        if (StringUtils.isBlank(samlRequest)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing SAMLRequest parameter").build();
        }
        // The redirect binding is parsed from the full request URI, including its query parameters
        final String requestURI = requestContext.getUriInfo().getRequestUri().toString();
        // The whole URI is handed to the parser, with REDIRECT telling it how to decode the
        // query-string form.
        return doLogout(requestURI, SAMLBinding.REDIRECT, relayState, requestContext);
    }

    /**
     * Every failure after parsing still answers the IdP with a LogoutResponse over the configured
     * binding: the Requester status for an unparsable request, missing NameID or unknown user, and
     * the Responder status for failed validation or a failed session stop. Note the order: the
     * user is looked up before the request is validated.
     */
    private Response doLogout(String samlRequest, SAMLBinding samlBinding, @Nullable String relayState, @Context ContainerRequestContext requestContext) {
        final SAMLConfig samlConfig = getActiveSamlConfig();
        final SAMLValidator validator = samlValidatorFactory.create(samlConfig);
        final SAMLMessageBuilder messageBuilder = samlMessageBuilderFactory.create(samlConfig);

        final LogoutRequest logoutRequest;
        try {
            logoutRequest = OpenSAMLParser.parseEncodedParam("SAMLRequest", samlRequest, LogoutRequest.class, samlBinding);
        } catch (SAMLException e) {
            LOG.warn("Failed to parse logout request.", e);
            // inResponseTo is null here because the request ID cannot be read from a message that
            // did not parse.
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Requester", null, relayState).build();
        }

        // A request without an ID yields an empty string rather than null.
        final String requestId = StringUtils.defaultString(logoutRequest.getID());

        // A missing NameID maps to null, which the blank check below treats like an empty value.
        final String authServiceUid = Optional.ofNullable(logoutRequest.getNameID())
                .map(XSString::getValue)
                .orElse(null);

        if (StringUtils.isBlank(authServiceUid)) {
            LOG.warn("LogoutResponse doesn't contain required \"NameId\".");
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Requester", requestId, relayState).build();
        }

        // Users are looked up by the Base64 of the UTF-8 NameID; for example "alice" becomes
        // "YWxpY2U=".
        final String base64AuthServiceUid = Base64.getEncoder().encodeToString(authServiceUid.getBytes(StandardCharsets.UTF_8));
        final Optional<User> optionalUser = userService.loadByAuthServiceUid(base64AuthServiceUid);
        if (optionalUser.isEmpty()) {
            LOG.warn("Logout request for unknown user with authServiceUid: {}", authServiceUid);
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Requester", requestId, relayState).build();
        }

        // Exhaustive switch over both bindings; redirect validation also receives the request URI,
        // because a redirect-binding message and its signature travel in the query string.
        final SAMLValidationResult validationResult = switch (samlBinding) {
            case POST -> validator.validateLogoutPostRequest(logoutRequest);
            case REDIRECT -> validator.validateLogoutRedirectRequest(logoutRequest, requestContext.getUriInfo().getRequestUri());
        };

        // A request that fails validation stops no sessions and deletes no cookie.
        if (!validationResult.isValid()) {
            LOG.warn("Logout request validation failed: {}", validationResult.message());
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Responder", requestId, relayState).build();
        }

        // Duplicate indexes collapse in the set; a request with no SessionIndex gives an empty
        // set, which makes stopSessions end every session of the user.
        final Set<String> logoutSessionIndexes = logoutRequest
                .getSessionIndexes().stream()
                .map(XSString::getValue)
                .collect(Collectors.toSet());

        final User user = optionalUser.get();
        try {
            stopSessions(user, logoutSessionIndexes);
            // The audit event is sent only after stopSessions returns without throwing.
            auditEventSender.success(AuditActor.user(user.getName()), "server:session:delete");
        } catch (Exception e) {
            // Any exception from stopping sessions or auditing becomes a Responder status, and the
            // browser keeps its authentication cookie.
            LOG.warn("Stopping sessions for user {} failed", user.getId(), e);
            return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Responder", requestId, relayState).build();
        }

        // Only the success path also deletes the authentication cookie on the browser making this
        // request.
        return logoutResponseBuilder(messageBuilder, samlConfig, "urn:oasis:names:tc:SAML:2.0:status:Success", requestId, relayState)
                .cookie(cookieFactory.deleteAuthenticationCookie(requestContext))
                .build();
    }

    /**
     * Streams all stored sessions and keeps those of this user. If the request named no indexes,
     * every such session is stopped; otherwise only sessions whose SAML auth context shares at
     * least one index. Example: indexes {"s1"} stop a session holding {"s1","s2"}, but keep one
     * holding {"s3"} and any session without a SAML auth context. The try-with-resources closes
     * the stream when done.
     */
    private void stopSessions(User user, Set<String> logoutSessionIndexes) {
        try (Stream<SessionDTO> sessionDTOStream = sessionService.streamAll()) {
            sessionDTOStream
                    .filter(session -> session.userId().equals(Optional.of(user.getId())))
                    .filter(session -> logoutSessionIndexes.isEmpty() || session.authContext()
                            .filter(SAMLSessionAuthContext.class::isInstance)
                            .map(SAMLSessionAuthContext.class::cast)
                            .map(SAMLSessionAuthContext::sessionIndexes)
                            .stream()
                            .flatMap(Collection::stream)
                            .anyMatch(logoutSessionIndexes::contains))
                    .forEach(session -> {
                        try {
                            // The stored session ID is looked up through the Shiro security
                            // manager; a null result is skipped, and stopping a found session ends
                            // it for every client using it.
                            final Session shiroSession = securityManager.getSession(new DefaultSessionKey(session.sessionId()));
                            if (shiroSession != null) {
                                shiroSession.stop();
                            }
                        } catch (ExpiredSessionException e) {
                            // no-op. If the session has expired, there's nothing to stop.
                        }
                    });
        }
    }

    /**
     * Returns a builder, not a response, so the success path can add the cookie deletion. The
     * redirect binding wins when both logout URLs are configured, and having neither throws a 500.
     */
    private Response.ResponseBuilder logoutResponseBuilder(SAMLMessageBuilder messageBuilder, SAMLConfig samlConfig, String statusCode, @Nullable String inResponseTo, @Nullable String relayState) {
        if (samlConfig.idpLogoutServiceRedirectBindingURL().isPresent()) {
            final URI location = messageBuilder.buildLogoutRedirectResponse(statusCode, inResponseTo, relayState);
            return withCommonSamlHeaders(Response.status(Response.Status.FOUND).location(location));
        }

        if (samlConfig.idpLogoutServicePOSTBindingURL().isPresent()) {
            // The POST body carries no relay state; postResponseBuilder sends it as a separate
            // hidden field.
            final String body = messageBuilder.buildLogoutPostResponse(statusCode, inResponseTo);
            return postResponseBuilder("SAMLResponse", body, relayState, samlConfig.idpLogoutServicePOSTBindingURL().get());
        }

        throw new InternalServerErrorException("Neither redirect nor POST binding URL is configured for the SAML IdP");
    }

    /**
     * Builds an HTML page whose form submits itself on load to the target URL, carrying one SAML
     * parameter and RelayState; the noscript button lets the user submit by hand. The target URL,
     * value and relay state are HTML-escaped for use inside attributes, and a null relay state
     * becomes an empty field, because escapeHtml(null) returns null and defaultString maps that to
     * "".
     */
    private Response.ResponseBuilder postResponseBuilder(String paramName, String paramValue, @Nullable String relayState, URI targetURL) {
        final String htmlForm = org.graylog2.shared.utilities.StringUtils.f("""
                <!DOCTYPE html>
                <html>
                <head>
                    <title>SAML 2.0 POST Binding</title>
                </head>
                <body onload="document.forms[0].submit()">
                    <form action="%s" method="post">
                        <input type="hidden" name="%s" value="%s" />
                        <input type="hidden" name="RelayState" value="%s" />
                        <noscript>
                            <p>JavaScript is disabled. Click the button below to continue.</p>
                            <button type="submit">Submit</button>
                        </noscript>
                    </form>
                </body>
                </html>
                """, StringEscapeUtils.escapeHtml(targetURL.toString()), paramName, StringEscapeUtils.escapeHtml(paramValue), StringUtils.defaultString(StringEscapeUtils.escapeHtml(relayState)));

        // Served as a 200 text/html page with the same no-cache headers as the redirects.
        return withCommonSamlHeaders(Response.ok()
                .type(MediaType.TEXT_HTML_TYPE)
                .entity(htmlForm));
    }

    /**
     * Requires the active backend to have type "saml" and to exist in the backend store; otherwise
     * it throws ServiceUnavailableException, which the callers pass on as 503.
     */
    private AuthServiceBackendDTO getActiveSamlBackendDTO() {
        return globalAuthServiceConfig.getActiveBackend()
                .filter(backend -> backend.backendType().equals("saml"))
                .flatMap(backend -> dbAuthServiceBackendService.get(backend.backendId()))
                .orElseThrow(() -> new ServiceUnavailableException("No active SAML authentication service configured"));
    }

    /**
     * With no team-sync backend for this auth service, an empty config is used; when one exists,
     * its config is cast to the SAML type.
     */
    private SAMLTeamSyncBackendConfig getActiveSamlTeamSyncBackend(AuthServiceBackendDTO samlBackend) {
        return dbTeamSyncBackendsService.getForAuthService(samlBackend)
                .map(tsb -> (SAMLTeamSyncBackendConfig) tsb.config())
                .orElse(SAMLTeamSyncBackendConfig.empty());
    }

    /**
     * Builds the config from the stored backend without any metadata refresh; see
     * getSamlConfigWithRefresh for the login path.
     */
    private SAMLConfig getActiveSamlConfig() {
        final AuthServiceBackendDTO samlBackendDTO = getActiveSamlBackendDTO();
        final SAMLTeamSyncBackendConfig teamSyncBackendDTO = getActiveSamlTeamSyncBackend(samlBackendDTO);
        return samlConfigFactory.create((SAMLAuthServiceBackendConfig) samlBackendDTO.config(), teamSyncBackendDTO);
    }

    private URI acsRedirectURI(URI spBaseUri, @Nullable String relayState) {
        final String redirectTarget = StringUtils.defaultString(StringUtils.removeStart(relayState, "/"));
        final URI targetURI;
        try {
            targetURI = new URI(StringUtils.defaultString(redirectTarget));
        } catch (URISyntaxException e) {
            // An unparsable relay state falls back to the SP base URL instead of failing the
            // login.
            LOG.warn("Cannot parse relay state URI: \"{}\". Ignoring relay state.", relayState, e);
            return spBaseUri;
        }

        if (targetURI.isAbsolute()) {
            LOG.warn("ACS response contains absolute relay state URI: \"{}\". Only relative URLs are supported. Ignoring relay state.", relayState);
            return spBaseUri;
        }

        // Catches scheme-less targets with a host: "///other.example/x" loses one slash to
        // "//other.example/x", whose authority is other.example.
        if (targetURI.getRawAuthority() != null) {
            LOG.warn("ACS response contains relay state URI with a host: \"{}\". Only relative URLs are supported. Ignoring relay state.", relayState);
            return spBaseUri;
        }

        // Only relative, authority-free targets reach this point, so the result stays under the SP
        // base URL.
        return spBaseUri.resolve(targetURI);
    }

    /**
     * The cause is written as JSON, Base64-encoded and added as a query parameter to the redirect
     * target, keeping any query the target already has, then sent with 303.
     */
    private Response authnFailureRedirect(URI redirectTarget, SAMLFailureCause cause) {
        try {
            final String serializedCause = Base64.getEncoder().encodeToString(objectMapper.writeValueAsBytes(cause));
            final URI uriWithCause = UriBuilder.fromUri(redirectTarget)
                    .queryParam(FAILURE_CAUSE_QUERY_PARAM_NAME, serializedCause)
                    .build();
            return withCommonSamlHeaders(Response.seeOther(uriWithCause)).build();
        } catch (JsonProcessingException e) {
            // A cause that cannot be serialized becomes a 500 instead of a redirect.
            throw new InternalServerErrorException("Failed to serialize SAML failure cause", e);
        }
    }

    private Response.ResponseBuilder withCommonSamlHeaders(Response.ResponseBuilder builder) {
        final CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        return builder.cacheControl(cacheControl)
                .header("Pragma", "no-cache");
    }

    /**
     * Asks the Shiro security context to log in any credentials sent with the request, then
     * returns the subject only if it is authenticated. An AuthenticationException, such as one
     * caused by bad credentials, is treated as no login, so the SAML flow can continue.
     */
    private Optional<Subject> authenticatedRequestSubject(ContainerRequestContext requestContext) {
        try {
            ((ShiroSecurityContext) requestContext.getSecurityContext()).loginSubject();
            return Optional.ofNullable(getSubject())
                    .filter(Subject::isAuthenticated);
        } catch (AuthenticationException e) {
            return Optional.empty();
        }
    }
}
