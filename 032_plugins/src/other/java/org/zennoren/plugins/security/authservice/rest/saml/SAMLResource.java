/*
 * Serves SAML single sign-on and single logout endpoints for the active authentication backend
 * whose type is "saml". The login endpoint builds an AuthnRequest for the IdP, stores its ID with
 * a timestamp, and then either redirects the browser or returns an auto-submitting HTML form. The
 * assertion consumer endpoints wrap the incoming response in a typed bearer token, which is the
 * posted form value or the full redirect URI. They pass it to the session creator and send the
 * browser back to a relay-state path, either with a session cookie or with an encoded failure
 * cause. The logout endpoints parse and validate an IdP LogoutRequest against the current session,
 * end the session, and answer with a LogoutResponse. Backend configuration is looked up again on
 * every request, and all responses built through withCommonSamlHeaders are marked uncacheable.
 */
package org.zennoren.plugins.security.authservice.rest.saml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.mgt.DefaultSecurityManager;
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
import org.graylog2.rest.models.system.sessions.responses.DefaultSessionResponseFactory;
import org.graylog2.rest.resources.system.CookieFactory;
import org.graylog2.shared.rest.NonApiResource;
import org.graylog2.shared.rest.SkipCSRFProtection;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.AuthenticationServiceUnavailableException;
import org.graylog2.shared.security.SessionCreator;
import org.graylog2.shared.security.ShiroSecurityContext;
import org.graylog2.shared.security.TypedBearerToken;
import org.graylog2.utilities.IpSubnet;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SAML SSO and SLO endpoints.
 * <p>
 * Supports POST and Redirect bindings.
 */
@Path("/saml")
@Api("SAML")
@NonApiResource(prefix = "/sso")
public class SAMLResource extends RestResource {
    /**
     * Matches the prefix given in the NonApiResource annotation on this class.
     */
    public static final String PREFIX = "/sso";

    private static final Logger LOG = LoggerFactory.getLogger(SAMLResource.class);

    /**
     * Query parameter that authnFailureRedirect appends to the redirect target. Its value is a
     * SAMLFailureCause serialized as JSON and then Base64-encoded.
     */
    private static final String FAILURE_CAUSE_QUERY_PARAM_NAME = "_saml_login_error_";

    private final SessionCreator sessionCreator;
    private final NodeId nodeId;
    private final DefaultSessionResponseFactory sessionResponseFactory;
    private final CookieFactory cookieFactory;
    private final GlobalAuthServiceConfig globalAuthServiceConfig;
    private final DBAuthServiceBackendService dbAuthServiceBackendService;
    private final DBTeamSyncBackendsService dbTeamSyncBackendsService;
    private final SAMLConfig.Factory samlConfigFactory;
    private final SAMLMessageBuilder.Factory samlMessageBuilderFactory;
    private final SAMLAuthnRequestService samlAuthnRequestService;
    private final SAMLMetadataRefresher samlMetadataRefresher;
    /**
     * Used only to timestamp stored AuthnRequest records, converted to UTC.
     */
    private final Clock clock;
    private final DefaultSecurityManager securityManager;
    private final SAMLValidator.Factory samlValidatorFactory;
    private final ObjectMapper objectMapper;
    private final AuditEventSender auditEventSender;
    /**
     * Passed with grizzlyRequest to RestTools.getRemoteAddrFromRequest, which resolves the client
     * address recorded for a login.
     */
    private final Set<IpSubnet> trustedSubnets;
    private final Request grizzlyRequest;

    @Inject
    public SAMLResource(SessionCreator sessionCreator,
                        NodeId nodeId,
                        DefaultSessionResponseFactory sessionResponseFactory,
                        CookieFactory cookieFactory,
                        GlobalAuthServiceConfig globalAuthServiceConfig,
                        DBAuthServiceBackendService dbAuthServiceBackendService,
                        DBTeamSyncBackendsService dbTeamSyncBackendsService,
                        SAMLConfig.Factory samlConfigFactory,
                        SAMLMessageBuilder.Factory samlMessageBuilderFactory,
                        SAMLAuthnRequestService samlAuthnRequestService,
                        SAMLMetadataRefresher samlMetadataRefresher,
                        Clock clock,
                        DefaultSecurityManager securityManager,
                        SAMLValidator.Factory samlValidatorFactory,
                        ObjectMapper objectMapper,
                        AuditEventSender auditEventSender,
                        @Named("trusted_proxies") Set<IpSubnet> trustedSubnets,
                        @Context Request grizzlyRequest) {
        // The constructor only stores collaborators. Nothing about the SAML backend is resolved
        // here, so configuration changes take effect on the next request.
        this.sessionCreator = sessionCreator;
        this.nodeId = nodeId;
        this.sessionResponseFactory = sessionResponseFactory;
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
        this.trustedSubnets = trustedSubnets;
        this.grizzlyRequest = grizzlyRequest;
    }

    @POST
    @Path("/acs")
    @ApiOperation("SAML Assertion Consumer Service (POST binding)")
    @SkipCSRFProtection("We must skip CSRF protection because the IdP submits an HTML form directly to this resource.")
    @NoAuditEvent("The SessionCreator will log an audit event for the login attempt.")
    public Response postACS(@FormParam("SAMLResponse") String samlResponse,
                            @FormParam("RelayState") @Nullable String relayState,
                            @Context ContainerRequestContext requestContext) {
        // The blank check runs before any configuration lookup. A missing parameter therefore gets
        // a 400 even when no SAML backend is active, not a 503.
        if (StringUtils.isBlank(samlResponse)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Missing SAMLResponse parameter")
                    .build();
        }
        // The raw SAMLResponse form value is the credential, tagged "saml-post" so the login path
        // can tell which binding produced it. The actor is the system on this node because no user
        // is known yet.
        final var authToken = new TypedBearerToken(samlResponse, AuditActor.system(nodeId), "saml-post");
        // getActiveSamlConfig throws ServiceUnavailableException when no active SAML backend
        // exists. Unlike initiateLogin, this path does not refresh IdP metadata.
        var spBaseUri = getActiveSamlConfig().spBaseUrl();
        return doAuthenticate(spBaseUri, relayState, requestContext, authToken);
    }

    @GET
    @Path("/acs")
    @ApiOperation("SAML Assertion Consumer Service (Redirect binding)")
    public Response getACS(@QueryParam("SAMLResponse") String samlResponse,
                           @QueryParam("RelayState") @Nullable String relayState,
                           @Context ContainerRequestContext requestContext) {
        if (StringUtils.isBlank(samlResponse)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Missing SAMLResponse parameter")
                    .build();
        }

        // Redirect-binding signatures cover the query string, so the whole request URI is passed
        // on, not just the SAMLResponse value. That URI includes RelayState, SigAlg and Signature.
        final var uri = requestContext.getUriInfo().getRequestUri().toString();

        final var authToken = new TypedBearerToken(uri, AuditActor.system(nodeId), "saml-redirect");
        var spBaseUri = getActiveSamlConfig().spBaseUrl();
        return doAuthenticate(spBaseUri, relayState, requestContext, authToken);
    }

    /**
     * Shared by both ACS bindings. It resolves the client host and the redirect target, attempts a
     * session login, and turns the outcome into a 303 redirect with either a cookie or a failure
     * cause.
     */
    private Response doAuthenticate(URI spBaseUri, @Nullable String relayState, ContainerRequestContext requestContext, TypedBearerToken authToken) {
        final var host = RestTools.getRemoteAddrFromRequest(grizzlyRequest, trustedSubnets);
        // The target is computed before the login so that success and both failure paths redirect
        // to the same sanitized place.
        final var redirectTarget = acsRedirectURI(spBaseUri, relayState);

        final Optional<NewCookie> cookie;
        try {
            // The chain goes from a session, to a session response, to an authentication cookie.
            // An empty Optional from login means the credential was rejected, and that emptiness
            // carries through to cookie.
            cookie = sessionCreator.login(null, host, authToken)
                    .map(sessionResponseFactory::forSession)
                    .map(sessionResponse -> cookieFactory.createAuthenticationCookie(sessionResponse, requestContext));
        } catch (AuthenticationServiceUnavailableException e) {
            AuthServiceBackend.log.warn("Authentication service unavailable", e);
            // The HTTP status stays 303. The 503 code is carried only inside the serialized
            // failure cause.
            return authnFailureRedirect(redirectTarget, new SAMLFailureCause("The authentication service is currently unavailable. Please try again later.", Response.Status.SERVICE_UNAVAILABLE.getStatusCode()));
        }

        if (cookie.isEmpty()) {
            // A rejected login is reported the same way, with 401 embedded in the cause rather
            // than sent as the response status.
            return authnFailureRedirect(redirectTarget, new SAMLFailureCause("Authentication failed.", Response.Status.UNAUTHORIZED.getStatusCode()));
        }

        // 303 See Other makes the browser follow with a GET even when the IdP delivered the
        // response by POST.
        return withCommonSamlHeaders(Response.seeOther(redirectTarget))
                .cookie(cookie.get()).build();
    }

    @GET
    @Path("/login")
    @ApiOperation("Initiate SP-initiated SAML login flow")
    public Response initiateLogin(@QueryParam("relayState") @Nullable String relayState) {
        // The backend DTO is fetched here rather than through getActiveSamlConfig because its id
        // is needed to store the request record.
        final var samlBackend = getActiveSamlBackendDTO();
        final var teamSyncBackend = getActiveSamlTeamSyncBackend(samlBackend);

        // Unless refresh is disabled for the backend, this may fetch fresh IdP metadata before the
        // request is built.
        final SAMLConfig samlConfig = getSamlConfigWithRefresh(samlBackend, teamSyncBackend);

        final var messageBuilder = samlMessageBuilderFactory.create(samlConfig);

        // Use Redirect binding if available
        if (samlConfig.idpSSOServiceRedirectBindingURL().isPresent()) {
            // When both IdP bindings are configured, the Redirect binding wins. The relay state is
            // embedded by the message builder into the redirect location.
            final var redirect = messageBuilder.buildAuthnRedirectRequest(relayState);

            // The request ID is stored under this backend's id before the browser leaves. This
            // lets a later response be checked against a request this node issued.
            storeAuthnRequestForResponseMatching(samlBackend, redirect.requestId());

            // 302 Found sends the browser to the IdP with the encoded request in the location.
            return withCommonSamlHeaders(Response.status(Response.Status.FOUND)
                    .location(redirect.location()))
                    .build();
        }

        // Fallback: Use POST binding
        if (samlConfig.idpSSOServicePOSTBindingURL().isPresent()) {
            // The POST request is built without the relay state. postResponseBuilder puts it into
            // the form as a separate field instead.
            final var post = messageBuilder.buildAuthnPostRequest();

            storeAuthnRequestForResponseMatching(samlBackend, post.requestId());

            return postResponseBuilder("SAMLRequest", post.authnRequest(), relayState, samlConfig.idpSSOServicePOSTBindingURL().get()).build();
        }

        // Reached only when the IdP has neither SSO binding URL, so no request is stored. The
        // client gets a 500.
        throw new InternalServerErrorException("Neither redirect nor POST binding URL is configured for the SAML IdP");
    }

    /**
     * Used only by initiateLogin. With MetadataRefresh.DISABLED, the stored backend config is used
     * as is. Otherwise the refresher is called with the backend id and returns a possibly updated
     * config, and either way the result is combined with the team sync settings.
     */
    private SAMLConfig getSamlConfigWithRefresh(AuthServiceBackendDTO samlBackend, SAMLTeamSyncBackendConfig teamSyncBackend) {
        final var samlBackendConfig = (SAMLAuthServiceBackendConfig) samlBackend.config();

        if (samlBackendConfig.idpMetadataRefresh() == SAMLAuthServiceBackendConfig.MetadataRefresh.DISABLED) {
            return samlConfigFactory.create(samlBackendConfig, teamSyncBackend);
        }

        final var updatedConfig = samlMetadataRefresher.refresh(samlBackend.id(), samlBackendConfig);
        return samlConfigFactory.create(updatedConfig, teamSyncBackend);
    }

    /**
     * The second parameter is the AuthnRequest ID from either binding. The record ties it to the
     * backend id and a UTC creation time.
     */
    private void storeAuthnRequestForResponseMatching(AuthServiceBackendDTO samlBackend, String post) {
        samlAuthnRequestService.create(SAMLAuthnRequestDTO.builder()
                .authBackendId(samlBackend.id())
                .requestId(post)
                .createdAt(clock.instant().atZone(ZoneOffset.UTC))
                .build());
    }

    @POST
    @Path("/logout")
    @ApiOperation("SAML Single Logout Service (POST binding)")
    @SkipCSRFProtection("We must skip CSRF protection because the IdP submits an HTML form directly to this resource.")
    @NoAuditEvent("Audit event for successful logout will be logged explicitly after performing the logout.")
    public Response postLogout(@FormParam("SAMLRequest") String samlRequest,
                               @FormParam("RelayState") @Nullable String relayState,
                               @Context ContainerRequestContext requestContext) {
        // As in postACS, a missing parameter is rejected with 400 before any configuration lookup.
        if (StringUtils.isBlank(samlRequest)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Missing SAMLRequest parameter")
                    .build();
        }

        // The still-encoded form value is passed on. doLogout decodes it according to the POST
        // binding.
        return doLogout(samlRequest, SAMLBinding.POST, relayState, requestContext);
    }

    @GET
    @Path("/logout")
    @ApiOperation("SAML Single Logout Service (Redirect binding)")
    public Response getLogout(@QueryParam("SAMLRequest") String samlRequest,
                              @QueryParam("RelayState") @Nullable String relayState,
                              @Context ContainerRequestContext requestContext) {
        if (StringUtils.isBlank(samlRequest)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Missing SAMLRequest parameter")
                    .build();
        }

        // The full URI is used for the same reason as in getACS, because the Redirect-binding
        // signature is over the query string.
        final var requestURI = requestContext.getUriInfo().getRequestUri().toString();

        return doLogout(requestURI, SAMLBinding.REDIRECT, relayState, requestContext);
    }

    /**
     * Processing stops at the first failing step: parse, establish the subject, check the session,
     * find the user's auth service uid, and validate. Each failure still answers the IdP with a
     * LogoutResponse rather than an HTTP error. Only full success ends the session and deletes the
     * cookie.
     */
    private Response doLogout(String samlRequest, SAMLBinding samlBinding, @Nullable String relayState, @Context ContainerRequestContext requestContext) {
        SAMLConfig samlConfig = getActiveSamlConfig();
        SAMLValidator validator = samlValidatorFactory.create(samlConfig);
        SAMLMessageBuilder messageBuilder = samlMessageBuilderFactory.create(samlConfig);

        final LogoutRequest logoutRequest;
        try {
            // A message that cannot be parsed yields status REQUESTER. The InResponseTo is null
            // because no request ID could be read.
            logoutRequest = OpenSAMLParser.parseEncodedParam("SAMLRequest", samlRequest, LogoutRequest.class, samlBinding);
        } catch (SAMLException e) {
            LOG.warn("Failed to parse logout request.", e);
            return logoutResponseBuilder(messageBuilder, samlConfig, StatusCode.REQUESTER, null, relayState)
                    .build();
        }

        // A LogoutRequest without an ID becomes an empty string, so later responses always carry a
        // non-null InResponseTo.
        final String requestId = StringUtils.defaultString(logoutRequest.getID());

        // Ensure that the subject is logged in
        final Subject subject;
        try {
            // loginSubject must run before getSubject so that the subject reflects this request's
            // session. A failed login becomes a RESPONDER response that includes the request ID.
            final var securityContext = (ShiroSecurityContext) requestContext.getSecurityContext();
            securityContext.loginSubject();

            subject = getSubject();
        } catch (AuthenticationException e) {
            LOG.warn("Failed to login subject.", e);
            return logoutResponseBuilder(messageBuilder, samlConfig, StatusCode.RESPONDER, requestId, relayState)
                    .build();
        }

        //noinspection ConstantConditions
        if (subject == null || !subject.isAuthenticated() || subject.getSession() == null) {
            LOG.warn("Subject is not authenticated or doesn't have a session.");
            // Don't continue, there is nothing to do, we can't determine the subject:uid for example
            return logoutResponseBuilder(messageBuilder, samlConfig, StatusCode.RESPONDER, requestId, relayState)
                    .build();
        }

        // A missing current user gives "unknown", which is used only in log messages and as the
        // audit actor.
        final var currentUserName = Optional.ofNullable(getCurrentUser()).map(User::getName).orElse("unknown");
        // The user's auth service uid is stored Base64-encoded and decoded here as UTF-8 before
        // validation. For example, a stored "YWxpY2U=" becomes "alice".
        final var authServiceUid = Optional.ofNullable(getCurrentUser())
                .map(User::getAuthServiceUid)
                .map(uid -> new String(Base64.getDecoder().decode(uid), StandardCharsets.UTF_8))
                .orElse(null);

        if (authServiceUid == null) {
            LOG.warn("Current user ({}) doesn't have an auth service uid.", currentUserName);
            // Don't continue, there is nothing to do, we can't determine the subject:uid for example
            return logoutResponseBuilder(messageBuilder, samlConfig, StatusCode.RESPONDER, requestId, relayState)
                    .build();
        }

        // Reads the session indexes saved in the session under "saml-session-indexes". When the
        // attribute is absent, an empty set is passed to the validator.
        final Set<String> sessionIndexes = ObjectUtils.defaultIfNull(
                (Set<String>) subject.getSession().getAttribute("saml-session-indexes"),
                Set.of());

        // The switch covers both bindings. The Redirect variant also receives the request URI so
        // the query-string signature can be checked.
        final SAMLValidationResult validationResult = switch (samlBinding) {
            case POST -> validator.validateLogoutPostRequest(logoutRequest, authServiceUid, sessionIndexes);
            case REDIRECT -> validator.validateLogoutRedirectRequest(logoutRequest, authServiceUid, requestContext.getUriInfo().getRequestUri(), sessionIndexes);
        };

        // A failed validation leaves the session untouched and tells the IdP RESPONDER. The
        // validator's message is only logged.
        if (!validationResult.isValid()) {
            LOG.warn("Logout request validation failed: {}", validationResult.message());

            return logoutResponseBuilder(messageBuilder, samlConfig, StatusCode.RESPONDER, requestId, relayState)
                    .build();
        }

        // Everything is fine - invalidate the session
        securityManager.logout(subject);
        auditEventSender.success(AuditActor.user(currentUserName), "server:session:delete");

        // Only the SUCCESS response also deletes the authentication cookie. The cookie is attached
        // to whichever builder the IdP's configured binding produces.
        return logoutResponseBuilder(messageBuilder, samlConfig, StatusCode.SUCCESS, requestId, relayState)
                .cookie(cookieFactory.deleteAuthenticationCookie(requestContext))
                .build();
    }

    /**
     * Build a Logout Response based on the IdP configuration.
     *
     * @param logoutResponseStatus The status code of the response.
     * @param inResponseTo         The ID of the original logout request.
     * @param relayState           The relay state to pass to the IdP.
     * @return A response builder.
     */
    private Response.ResponseBuilder logoutResponseBuilder(final SAMLMessageBuilder messageBuilder, final SAMLConfig config, final String logoutResponseStatus, @Nullable final String inResponseTo, @Nullable final String relayState) {
        // The Redirect binding is preferred when both logout URLs exist. In that case the relay
        // state goes into the redirect location, while the POST path puts it into the form.
        if (config.idpLogoutServiceRedirectBindingURL().isPresent()) {
            var location = messageBuilder.buildLogoutRedirectResponse(logoutResponseStatus, inResponseTo, relayState);

            return withCommonSamlHeaders(Response.status(Response.Status.FOUND).location(location));
        }

        // The POST body does not include the relay state, which postResponseBuilder adds as its
        // own hidden field.
        if (config.idpLogoutServicePOSTBindingURL().isPresent()) {
            var body = messageBuilder.buildLogoutPostResponse(logoutResponseStatus, inResponseTo);

            return postResponseBuilder("SAMLResponse", body, relayState, config.idpLogoutServicePOSTBindingURL().get());
        }

        // This is thrown even on failure paths of doLogout, so an IdP with no logout URL always
        // gets a 500.
        throw new InternalServerErrorException("Neither redirect nor POST binding URL is configured for the SAML IdP");
    }

    /**
     * Builds an HTML form with an auto-submit script.
     * <p>
     * This is used for SAML POST bindings, where instead of a 302 redirect to the IdP, the user-agent is supposed
     * to process the HTML form and perform the POST request from the user-agent. NOT with a redirect.
     *
     * @param paramName  Form field name.
     * @param paramValue Form field value.
     * @param relayState An optional relayState that will be put into the form.
     * @return A response builder with the HTML form as entity.
     */
    private Response.ResponseBuilder postResponseBuilder(String paramName, String paramValue, @Nullable String relayState, URI targetURL) {
        // The form carries the SAML parameter and the RelayState as hidden fields and is submitted on page load.
        // If JavaScript is disabled, the user can still continue with the button on the page.
        final var htmlForm = org.graylog2.shared.utilities.StringUtils.f("""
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
                """,
                StringEscapeUtils.escapeHtml(targetURL.toString()), paramName, StringEscapeUtils.escapeHtml(paramValue), StringUtils.defaultString(StringEscapeUtils.escapeHtml(relayState)));

        // The target URL, the value and the relay state are HTML-escaped before insertion into the
        // attributes. A null relay state becomes an empty field through defaultString. For
        // example, "/search?q=a&b" is written as "/search?q=a&amp;b".
        return withCommonSamlHeaders(Response.ok().type(MediaType.TEXT_HTML_TYPE)
                .entity(htmlForm));
    }

    /**
     * Three conditions must all hold: an active backend is configured, its type is exactly "saml",
     * and its record exists in the database. If any one fails, the client gets 503 Service
     * Unavailable.
     */
    private AuthServiceBackendDTO getActiveSamlBackendDTO() {
        return globalAuthServiceConfig.getActiveBackend().filter(backend -> backend.backendType().equals("saml"))
                .flatMap(backend -> dbAuthServiceBackendService.get(backend.backendId()))
                .orElseThrow(() -> new ServiceUnavailableException("No active SAML authentication service configured"));
    }

    /**
     * With no team sync backend for this auth service, an empty team sync config is used so that
     * SAMLConfig can still be built. The cast assumes any linked team sync backend holds SAML
     * settings.
     */
    private SAMLTeamSyncBackendConfig getActiveSamlTeamSyncBackend(AuthServiceBackendDTO samlBackend) {
        return dbTeamSyncBackendsService.getForAuthService(samlBackend)
                .map(tsb -> (SAMLTeamSyncBackendConfig) tsb.config())
                .orElse(SAMLTeamSyncBackendConfig.empty());
    }

    /**
     * Builds the SAML config without a metadata refresh. The ACS and logout paths rely on this.
     */
    private SAMLConfig getActiveSamlConfig() {
        final var samlBackendDTO = getActiveSamlBackendDTO();
        final var teamSyncBackendDTO = getActiveSamlTeamSyncBackend(samlBackendDTO);
        return samlConfigFactory.create((SAMLAuthServiceBackendConfig) samlBackendDTO.config(), teamSyncBackendDTO);
    }

    private URI acsRedirectURI(URI spBaseUri, @Nullable String relayState) {
        final var redirectTarget = StringUtils.defaultString(StringUtils.removeStart(relayState, "/"));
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

        // This catches relay states that keep an authority after one slash is stripped. For
        // example, "///host/x" becomes "//host/x", whose authority is "host".
        if (targetURI.getRawAuthority() != null) {
            LOG.warn("ACS response contains relay state URI with an authority: \"{}\". Only relative URLs are supported. Ignoring relay state.", relayState);
            return spBaseUri;
        }

        return spBaseUri.resolve(targetURI);
    }

    /**
     * Generates a redirect response to the ACS endpoint with a failure cause serialized in a query parameter.
     *
     * @param redirectTarget The target URI to redirect to.
     * @param cause          The failure cause.
     * @return A redirect response with a failure cause serialized in a query parameter.
     */
    private Response authnFailureRedirect(URI redirectTarget, SAMLFailureCause cause) {
        // Keeps any query the redirect target already has and adds the cause parameter. Both
        // failure paths in doAuthenticate send the browser here with a 303.
        try {
            final var serializedCause = Base64.getEncoder().encodeToString(objectMapper.writeValueAsBytes(cause));
            final var uriWithCause = UriBuilder.fromUri(redirectTarget)
                    .queryParam(FAILURE_CAUSE_QUERY_PARAM_NAME, serializedCause)
                    .build();

            return withCommonSamlHeaders(Response.seeOther(uriWithCause)).build();
        } catch (JsonProcessingException e) {
            // If the cause cannot be serialized, the browser gets a 500 instead of a redirect.
            throw new InternalServerErrorException("Failed to serialize SAML failure cause", e);
        }
    }

    private Response.ResponseBuilder withCommonSamlHeaders(Response.ResponseBuilder builder) {
        final var cacheControl = new jakarta.ws.rs.core.CacheControl();
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);

        return builder.cacheControl(cacheControl).header("Pragma", "no-cache");
    }
}
