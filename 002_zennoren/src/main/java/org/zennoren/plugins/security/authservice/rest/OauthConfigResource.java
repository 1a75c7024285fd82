/*
 * Serves GET /oauth/authconfig, which returns what a client needs to start OAuth login against the
 * active OIDC or Okta backend. It reads the active backend's stored config for the type, callback
 * URL and client id. It reads the live backend instance for the title, base URL, auth URL and
 * logout URL. Both are combined into an OauthConfigResponse. A wrong type gives 400; a missing
 * instance or auth URL gives 500.
 */
package org.zennoren.plugins.security.authservice.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.zennoren.plugins.security.authservice.backend.OauthAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.OauthAuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/oauth/authconfig")
@Tag(name = "Oauth/AuthConfig")
@Produces(MediaType.APPLICATION_JSON)
public class OauthConfigResource extends RestResource implements PluginRestResource {

    /**
     * Both the stored active config and the live backend come from here, read fresh on each
     * request.
     */
    private final GlobalAuthServiceConfig globalAuthServiceConfig;

    @Inject
    public OauthConfigResource(GlobalAuthServiceConfig globalAuthServiceConfig) {
        this.globalAuthServiceConfig = globalAuthServiceConfig;
    }

    /**
     * Returns null, meaning no entity, when no backend is active. Any other active type gives 400.
     * A missing backend instance, or one without an auth URL, gives 500.
     */
    @GET
    @Operation(summary = "If Okta or OIDC is active, then return config information required for authentication")
    public OauthConfigResponse getConfig() throws URISyntaxException {
        final Optional<AuthServiceBackendDTO> activeConfigDTO = globalAuthServiceConfig.getActiveBackendConfig();
        if (activeConfigDTO.isEmpty()) {
            AuthServiceBackend.log.info("No auth service backend type is configured");
            return null;
        }

        final AuthServiceBackendConfig config = activeConfigDTO.get().config();
        // The comparison ignores case, so "OKTA" passes while "ldap" gets 400. Only these two
        // types reach the casts below.
        if (!config.type().equalsIgnoreCase("oidc")
                && !config.type().equalsIgnoreCase("okta")) {
            AuthServiceBackend.log.error("Unexpected auth service backend type: {}", config.type());
            throw new BadRequestException("Unexpected auth service backend type: " + config.type());
        }

        // The instance is fetched separately from the config; both must be present to build a
        // response.
        final Optional<AuthServiceBackend> optionalAuthServiceBackend = globalAuthServiceConfig.getActiveBackend();
        if (optionalAuthServiceBackend.isEmpty()) {
            AuthServiceBackend.log.error("Unable to retrieve auth service configuration for {}", config.type());
            throw new InternalServerErrorException("Unable to retrieve auth service configuration");
        }

        // The type check above is what makes these casts valid: the code assumes OIDC and Okta
        // configs and backends both use the Oauth types.
        final var oauthAuthServiceBackendConfig = (OauthAuthServiceBackendConfig) config;
        final var oauthAuthServiceBackend = (OauthAuthServiceBackend) optionalAuthServiceBackend.get();

        // Both URLs become nullable values here. That lets the logout URL go straight to the
        // builder's nullable setter.
        final URI authUri = oauthAuthServiceBackend.getAuthUrl().orElse(null);
        final URI logoutUri = oauthAuthServiceBackend.getLogoutUrl().orElse(null);

        // Fails when the auth URL is absent. A missing logout URL alone is allowed and becomes
        // an empty Optional in the response.
        if (authUri == null) {
            AuthServiceBackend.log.error("Unable to retrieve endpoint URLs for auth service configuration of {}", config.type());
            throw new InternalServerErrorException("Unable to retrieve endpoint URLs for auth service configuration");
        }

        // If backendTitle, getBaseUrl or clientId returns null, the matching builder setter throws
        // NullPointerException. The stored callback URL string is parsed by new URI, and a
        // malformed value throws URISyntaxException out of this method.
        return OauthConfigResponse.builder()
                .oauthType(config.type())
                .oauthTitle(oauthAuthServiceBackend.backendTitle())
                .oauthBaseUrl(oauthAuthServiceBackend.getBaseUrl())
                .oauthCallbackUrl(new URI(oauthAuthServiceBackendConfig.callbackUrl()))
                .oauthAuthUrl(authUri)
                .oauthLogoutUrl(logoutUri)
                .oauthClientId(oauthAuthServiceBackendConfig.clientId())
                .build();
    }
}
