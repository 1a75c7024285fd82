/*
 * Serves a GET endpoint that returns the settings a client needs to sign in through Okta, taken
 * from whichever auth service backend is currently active. Each request asks the injected global
 * config for the active backend; only when its type is "okta" are its base URL, callback URL and
 * client id copied into the response.
 */
package org.zennoren.plugins.security.authservice.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/okta/authconfig")
@Api("Okta/AuthConfig")
@Produces(MediaType.APPLICATION_JSON)
public class OktaConfigResource extends RestResource implements PluginRestResource {

    private final GlobalAuthServiceConfig authServiceConfig;

    @Inject
    public OktaConfigResource(GlobalAuthServiceConfig authServiceConfig) {
        this.authServiceConfig = authServiceConfig;
    }

    @GET
    @ApiOperation("If Okta is active, then return config information required for authentication")
    public OktaConfigResponse getConfig() throws URISyntaxException {
        OktaConfigResponse response = null;
        // An empty Optional means no backend is active, so the response stays null.
        final Optional<AuthServiceBackendDTO> activeConfigDTO = authServiceConfig.getActiveBackendConfig();
        if (activeConfigDTO.isPresent()) {
            AuthServiceBackendConfig config = activeConfigDTO.get().config();
            // The type check ignores case; the cast below requires every backend whose type is
            // "okta" to be an OktaAuthServiceBackendConfig.
            if (config.type().equalsIgnoreCase("okta")) {
                OktaAuthServiceBackendConfig oktaConfig = (OktaAuthServiceBackendConfig)config;
                // A malformed base or callback URL string makes the URI constructor throw
                // URISyntaxException, which getConfig passes on to its caller.
                response = OktaConfigResponse.builder()
                                             .oktaBaseUrl(new URI(oktaConfig.oktaBaseUrl()))
                                             .oktaCallbackUrl(new URI(oktaConfig.callbackUrl()))
                                             .oauthClientId(oktaConfig.clientId())
                                             .build();
            }
        }
        // This is null when no backend is active or the active one is not Okta.
        return response;
    }

}
