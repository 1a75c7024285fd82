/*
 * Authenticates a user through an OAuth authorization-code login and provisions a local account
 * from the resulting claims. authenticateAndProvision exchanges the code at the token endpoint and
 * has the subclass's areTokensValid accept or reject the tokens. It then reads claims from the ID
 * token body, merges them with the userinfo endpoint response when that can be fetched and parsed,
 * and hands the built user details to the provisioner. Endpoint URLs come from an OidcEndpoints
 * built once from the configured base URL. All HTTP calls share one OauthRequestUtils. A null from
 * the token or claim steps ends login with an empty result rather than an exception.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.AuthServiceCredentials;
import org.zennoren.security.authservice.AuthServiceToken;
import org.zennoren.security.authservice.AuthenticationDetails;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.authservice.test.AuthServiceBackendTestResult;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.security.AuthenticationServiceUnavailableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OauthAuthServiceBackend implements AuthServiceBackend {
    private static final Logger log = LoggerFactory.getLogger(OauthAuthServiceBackend.class);

    // We only handle "authorization-code" tokens.
    public static final String HANDLED_TOKEN_TYPE = "authorization-code";

    protected final OkHttpClient httpClient;
    protected final ObjectMapper objectMapper;
    protected final AuthServiceBackendDTO authServiceBackendDTO;
    /**
     * Shared with the endpoint lookup so both use the same HTTP client, mapper and secret
     * decryption.
     */
    protected final OauthRequestUtils requestUtils;
    protected final OidcEndpoints endpoints;
    protected final OauthAuthServiceBackendConfig config;

    protected OauthAuthServiceBackend(
            OkHttpClient httpClient,
            ObjectMapper objectMapper,
            EncryptedValueService encryptedValueService,
            AuthServiceBackendDTO authServiceBackendDTO,
            OauthAuthServiceBackendConfig config) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.authServiceBackendDTO = authServiceBackendDTO;
        this.config = config;
        // requestUtils must exist before the next line, and getBaseUrl reads config, so config has
        // to be assigned first; a malformed base URL reaches OidcEndpoints as null.
        this.requestUtils = new OauthRequestUtils(httpClient, encryptedValueService, objectMapper);
        this.endpoints = new OidcEndpoints(requestUtils, getBaseUrl());
    }

    /**
     * Name parts for a provisioned user, produced by assignNames; any of the three may be null.
     */
    public static class UserNames {
        @Nullable public final String fullName;
        @Nullable public final String firstName;
        @Nullable public final String lastName;

        public UserNames(@Nullable String firstName, @Nullable String lastName, @Nullable String fullName) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.fullName = fullName;
        }
    }

    /**
     * Hook run on the fully built details just before provisioning, with the merged claims, so
     * subclasses can adjust fields.
     */
    protected UserDetails processUserDetails(UserDetails userDetails, OauthUserinfo userInfo) {
        // Default implementation. Overwrite if necessary
        return userDetails;
    }

    @Override
    public Optional<AuthenticationDetails> authenticateAndProvision(AuthServiceToken token, ProvisionerService provisionerService) {
        // Null covers an unsupported token type, a failed code exchange and tokens that the
        // subclass rejects.
        final OauthTokens tokens = authenticate(token);
        if (tokens == null) {
            return Optional.empty();
        }
        // Null here means no usable claims were obtained, for example when the ID token body could
        // not be decoded and the endpoint result was not used.
        final OauthUserinfo userinfo = fetchUserinfoFromAuthServer(tokens);
        if (userinfo == null) {
            return Optional.empty();
        }
        final UserNames userNames = assignNames(userinfo);
        try {
            // The UID is the Base64 of the sub claim, or of an empty string when sub is absent;
            // for sub "abc" it is "YWJj". The username prefers preferred_username, then email,
            // then empty. Missing teams give an empty group set.
            UserDetails userDetails = provisionerService.provision(
                    processUserDetails(provisionerService.newDetails(this)
                    .authServiceType(backendType())
                    .authServiceId(backendId())
                    .accountIsEnabled(true)
                    .base64AuthServiceUid(Base64.encode(userinfo.sub().orElse("")))
                    .username(userinfo.preferredUsername().orElse(userinfo.email().orElse("")))
                    .fullName(userNames.fullName)
                    .firstName(userNames.firstName)
                    .lastName(userNames.lastName)
                    .email(userinfo.email().orElse(""))
                    .isExternal(true)
                    .defaultRoles(authServiceBackendDTO.defaultRoles())
                    .timezone(authServiceBackendDTO.defaultUserTimezone().orElse(null))
                    .groupsFromAuthN(userinfo.graylogTeams().orElse(Set.of()))
                    .build(), userinfo));
            // The raw ID token is kept with the session through the auth context.
            AuthenticationDetails authDetails = AuthenticationDetails.builder()
                    .userDetails(userDetails)
                    .sessionAuthContext(new OidcSessionAuthContext(tokens.idToken()))
                    .build();
            return Optional.of(authDetails);
        } catch (Exception e) {
            // Any provisioning failure, including one thrown by processUserDetails, is rethrown as
            // service-unavailable, so it surfaces as an error and not as an empty result.
            log.error("Unable to provision user. Provisioner failed with error:", e);
            throw new AuthenticationServiceUnavailableException(e);
        }
    }

    public static UserNames assignNames(OauthUserinfo userinfo) {
        var firstName = userinfo.givenName().orElse(null);
        var lastName = userinfo.familyName().orElse(null);
        var fullName = userinfo.name().orElse(userinfo.preferredUsername().orElse(userinfo.email().orElse(null)));
        return new UserNames(firstName, lastName, fullName);
    }

    @Nullable
    protected OauthTokens authenticate(AuthServiceToken token) {
        // The type must match exactly; any other type is logged and gives null.
        if (token.type().equals(HANDLED_TOKEN_TYPE)) {
            // Exchange authorization code with auth server for access and ID tokens.
            final OauthTokens tokens = fetchTokensFromAuthServer(token.token());
            // A successful exchange is still rejected unless the subclass's validity check passes.
            if (tokens != null && areTokensValid(tokens)) {
                return tokens;
            }
            return null;
        } else {
            log.warn("Unable to handle token of type <{}>.", token.type());
            return null;
        }
    }

    @Override
    public String backendId() {
        return authServiceBackendDTO.id();
    }

    @Override
    public String backendTitle() {
        return authServiceBackendDTO.title();
    }

    @Override
    public AuthServiceBackendTestResult testConnection(@Nullable AuthServiceBackendDTO existingBackendConfig) {
        // Get the config to use for testing. This is necessary because when a config is updated, the existing config
        // is used and the provided config is likely to have empty/redacted fields.
        final OauthAuthServiceBackendConfig testConfig = buildTestConfig(existingBackendConfig);

        // The introspection endpoint is preferred because it is the only branch that actually
        // checks the client credentials.
        URI introspectUrl = endpoints.getIntrospectUrl().orElse(null);

        if (introspectUrl != null) {
            // Use introspection endpoint to check client credentials
            FormBody requestBody = new FormBody.Builder()
                    .add("token", "dummy")
                    .build();

            // Uses testConfig rather than config, so an unchanged secret from the stored backend
            // is what gets sent.
            Request request = new Request.Builder()
                    .header("Authorization", requestUtils.getBasicAuthHeaderValue(testConfig))
                    .url(introspectUrl.toString())
                    .post(requestBody)
                    .build();

            return fetchTestResultFromAuthServer(request, jsonNode -> jsonNode.has("active"));
        } else if (endpoints.getAuthUrl().isPresent()) {
            // Assume success if the authorize endpoint is present
            return AuthServiceBackendTestResult.createSuccess("Success");
        } else {
            // Failure: Cannot connect to the provider
            return AuthServiceBackendTestResult.createFailure("Cannot connect to the provider");
        }
    }

    protected OauthAuthServiceBackendConfig buildTestConfig(@Nullable AuthServiceBackendDTO existingBackendConfig) {
        // Assumes config is an OidcAuthServiceBackendConfig; the cast throws for any other
        // implementation.
        final OidcAuthServiceBackendConfig.Builder newConfigBuilder = ((OidcAuthServiceBackendConfig) config).toBuilder();
        // If the shared secret is redacted in the input config, use the existing value since updates of the
        // authentication config can also be tested.
        if (config.clientSecret().isKeepValue() && existingBackendConfig != null) {
            final var existingConfig = (OidcAuthServiceBackendConfig) existingBackendConfig.config();
            newConfigBuilder.clientSecret(existingConfig.clientSecret());
        }

        return newConfigBuilder.build();
    }

    /**
     * Test given auth service config with given admin credentials. This should only be used to verify that we can
     * connect to and configure users correctly.
     *
     * @param credentials the admin credentials for accessing the remote auth service.
     * @param existingConfig possibly obsolete config for an existing auth service that is used for testing values that may be redacted in the input config
     * @return result of the test.
     */
    @Override
    public AuthServiceBackendTestResult testLogin(AuthServiceCredentials credentials, @Nullable AuthServiceBackendDTO existingConfig) {
        // Login testing is not supported, so every call reports failure.
        return AuthServiceBackendTestResult.createFailure("Not implemented");
    }


    /**
     * Logs and returns null instead of throwing on a malformed URL, because the constructor calls
     * it.
     */
    public URI getBaseUrl() {
        try {
            return new URI(config.baseUrl());
        } catch (URISyntaxException e) {
            log.error("Invalid base URL: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Each URL getter delegates to the endpoint lookup; an empty Optional means that endpoint is
     * not known.
     */
    public Optional<URI> getAuthUrl() {
        return endpoints.getAuthUrl();
    }

    public Optional<URI> getTokenUrl() {
        return endpoints.getTokenUrl();
    }

    public Optional<URI> getLogoutUrl() {
        return endpoints.getLogoutUrl();
    }

    public Optional<URI> getUserInfoUrl() {
        return endpoints.getUserInfoUrl();
    }

    /**
     * Subclass decision on whether the exchanged tokens are acceptable; returning false makes
     * authenticate return null and fails the login.
     */
    abstract boolean areTokensValid(OauthTokens tokens);


    /**
     * Sends an authorization_code grant with the configured callback URL as redirect_uri and the
     * client credentials in a Basic header.
     */
    @Nullable
    protected OauthTokens fetchTokensFromAuthServer(String authCode) {
        HttpUrl tokenUrl = null;
        final Optional<URI> tokenEndpoint = getTokenUrl();
        if (tokenEndpoint.isPresent()) {
            tokenUrl = HttpUrl.get(tokenEndpoint.get());
        }
        if (tokenUrl == null) {
            log.error("Cannot determine token endpoint URL");
            return null;
        }
        FormBody requestBody = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("redirect_uri", config.callbackUrl())
                .add("code", authCode)
                .build();

        Request request = new Request.Builder()
                .url(tokenUrl)
                .header("Authorization", requestUtils.getBasicAuthHeaderValue(config))
                .header("accept", "application/json")
                .post(requestBody)
                .build();
        // The body is an empty string for a non-2xx status or a read failure. That empty body, or
        // a missing access_token or id_token field, makes the extraction below throw, so the
        // method returns null.
        final var json = requestUtils.fetchResponseBodyFromAuthServer(request);
        try {
            JsonNode jsonNode = objectMapper.readTree(json);
            String accessToken = jsonNode.get("access_token").asText();
            String idToken = jsonNode.get("id_token").asText();
            return OauthTokens.create(accessToken, idToken);
        } catch (Exception e) {
            log.error("Unable to extract id and access tokens from JSON response", e);
            return null;
        }
    }

    // Fetch user info from the userinfo endpoint and merge it with the user info from the id token.
    // If that fails, the user info from the id token is used.
    @Nullable
    protected OauthUserinfo fetchUserinfoFromAuthServer(OauthTokens tokens) {
        // The ID token claims are decoded first, so they remain available as the fallback when the
        // endpoint is unknown or its response cannot be parsed.
        final var userInfoFromToken = extractUserinfo(tokens.idToken());

        HttpUrl userInfoUrl = null;
        final Optional<URI> userInfoEndpoint = getUserInfoUrl();
        if (userInfoEndpoint.isPresent()) {
            userInfoUrl = HttpUrl.get(userInfoEndpoint.get());
        }
        if (userInfoUrl == null) {
            log.warn("Cannot determine user info endpoint URL");
            return userInfoFromToken;
        }

        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + tokens.accessToken())
                .url(userInfoUrl)
                .get()
                .build();
        final var json = requestUtils.fetchResponseBodyFromAuthServer(request);
        OauthUserinfo userInfoFromEndpoint;
        try {
            userInfoFromEndpoint = objectMapper.readValue(json, OauthUserinfo.class);
        } catch (Exception e) {
            log.warn("Failed to parse userInfo endpoint JSON response", e);
            return userInfoFromToken;
        }

        return OauthUserinfo.merge(userInfoFromToken, userInfoFromEndpoint);
    }

    @Nullable
    private OauthUserinfo extractUserinfo(String idToken) {
        try {
            // Takes the second dot-separated segment of the ID token, its claims body; a token
            // with fewer segments throws and ends in the catch with null.
            final String tokenBody = StringUtils.split(idToken, '.')[1];
            final String tokenBodyJson = new String(
                    org.apache.commons.codec.binary.Base64.decodeBase64(tokenBody), StandardCharsets.UTF_8);
            log.debug("Extracted body of id token: {}", tokenBodyJson);
            return objectMapper.readValue(tokenBodyJson, OauthUserinfo.class);
        } catch (Exception e) {
            log.error("Unable to extract userinfo from body of id token. Have all required scopes " +
                    "(openid, profile, email) been requested in the \"authorization\" request?", e);
            return null;
        }
    }

    /**
     * Succeeds only when a 2xx body parses as JSON and satisfies the predicate; every other case
     * yields a failure listing the HTTP status.
     */
    protected AuthServiceBackendTestResult fetchTestResultFromAuthServer(Request request, Predicate<JsonNode> predicate) {
        try (Response response = requestUtils.fetchResponseFromAuthServer(request)) {
            String body = "";
            // Because the body is read only for 2xx, the errorSummary line below is added only
            // when a successful response's JSON failed the predicate.
            if (response.isSuccessful() && response.body() != null) {
                body = response.body().string();
            }
            JsonNode jsonBody = null;
            if (!body.isEmpty()) {
                try {
                    jsonBody = objectMapper.readTree(body);
                    if (predicate.test(jsonBody)) return AuthServiceBackendTestResult.createSuccess("Success");
                } catch (IOException e) {
                    log.error("Unable to parse JSON response from auth server");
                }
            }
            List<String> errors = new ArrayList<>();
            // For example, a 401 response gives "HTTP status: 401" followed by the server's reason
            // phrase.
            errors.add("HTTP status: " + response.code() + " " + response.message());
            // Add error summary from auth server response body
            if (jsonBody != null && jsonBody.has("errorSummary")) {
                errors.add("Description: " + jsonBody.get("errorSummary"));
            }
            return AuthServiceBackendTestResult.createFailure("Connected with errors", errors);
        } catch (IOException e) {
            log.error(e.toString());
            return AuthServiceBackendTestResult.createFailure("Connected with errors: " + e.getMessage());
        }
    }
}
