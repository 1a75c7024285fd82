package org.zennoren.plugins.cloud.auth;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;

import java.net.URI;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the Okta sign-in of a cloud install: the Okta organisation, the callback URL, the
 * OAuth client, and how long the ID token verifier waits for Okta.
 */
public class AuthConfiguration implements PluginConfigBean {
    @Parameter(value = "cloud_okta_org_url")
    private String oktaOrgUrl = "";

    @Parameter(value = "cloud_okta_callback_url")
    private URI callbackUrl = URI.create("http://127.0.0.1:9000/authorization-code/callback");

    @Parameter(value = "cloud_okta_client_id")
    private String clientId = "";

    @Parameter(value = "cloud_okta_client_secret")
    private String clientSecret = "";

    @Parameter(value = "cloud_okta_token_verifier_connection_timeout")
    private Duration tokenVerifierConnectionTimeout = Duration.seconds(10);

    public String getOktaOrgUrl() {
        return oktaOrgUrl;
    }

    public URI getCallbackUrl() {
        return callbackUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Duration getTokenVerifierConnectionTimeout() {
        return tokenVerifierConnectionTimeout;
    }
}
