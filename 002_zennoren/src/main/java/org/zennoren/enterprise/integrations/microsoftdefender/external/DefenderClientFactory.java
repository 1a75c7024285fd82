/*
 * Builds MSAL confidential client applications and Retrofit-backed DefenderClient instances for a
 * tenant, client, secret and deployment type. Two optional injected settings can replace the API
 * base URL and the sign-in host; when they are unset, DefenderEndpoints supplies the values for
 * the deployment type. checkCredentials makes one token request to test the credentials. getClient
 * combines the client application, a Retrofit API proxy and the deployment's auth scope into a
 * DefenderClient.
 */
package org.zennoren.enterprise.integrations.microsoftdefender.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IClientCredential;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;

import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.zennoren.enterprise.integrations.microsoftdefender.external.model.DefenderEndpoints;
import org.zennoren.enterprise.integrations.msal.OkHttpClientAdapter;
import org.zennoren.plugins.securityapp.asset.sources.client.MSDeploymentType;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class DefenderClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(DefenderClientFactory.class);

    /** Settings that point the inputs at other API and sign-in hosts; by default the deployment type's. */
    public static final String API_URL_SETTING = "defender_api_url";
    public static final String LOGIN_URL_SETTING = "defender_login_url";

    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;
    /**
     * Stays null unless the optional setting is injected; null means the deployment default is
     * used.
     */
    private String apiUrl;
    private String loginUrl;

    @Inject
    public DefenderClientFactory(ObjectMapper objectMapper, OkHttpClient okHttpClient) {
        this.objectMapper = objectMapper;
        this.okHttpClient = okHttpClient;
    }

    @com.google.inject.Inject(optional = true)
    void setApiUrl(@Named(API_URL_SETTING) String apiUrl) {
        // Blank becomes null. Otherwise the value is trimmed and every trailing slash is replaced
        // by exactly one, so "x//" becomes "x/". Retrofit requires a base URL that ends in '/'.
        this.apiUrl = apiUrl == null || apiUrl.isBlank() ? null : apiUrl.trim().replaceAll("/+$", "") + "/";
    }

    @com.google.inject.Inject(optional = true)
    void setLoginUrl(@Named(LOGIN_URL_SETTING) String loginUrl) {
        this.loginUrl = loginUrl == null || loginUrl.isBlank() ? null : loginUrl.trim().replaceAll("/+$", "") + "/";
    }

    public ConfidentialClientApplication clientApplication(String tenantId, String clientId, String clientSecret, final MSDeploymentType deploymentType) throws MalformedURLException {
        IClientCredential credential = ClientCredentialFactory.createFromSecret(clientSecret);
        ConfidentialClientApplication.Builder builder = ConfidentialClientApplication.builder(clientId, credential)
                .authority(loginUrl == null ? DefenderEndpoints.getAuthorityUrl(deploymentType, tenantId) : loginUrl + tenantId + "/")
                // a sign-in host of its own is not one that Microsoft's instance discovery knows
                .instanceDiscovery(loginUrl == null);

        // Use OkHttpClientAdapter to integrate with Graylog's proxy support
        builder.httpClient(new OkHttpClientAdapter(okHttpClient));
        LOG.debug("Configured Microsoft Defender token client with OkHttpClient adapter for proxy support");

        return builder.build();
    }

    /**
     * Any failure, including a one-minute timeout, becomes a BadRequestException carrying the
     * root-cause message. On success a fixed JSON string is returned, and the token itself is
     * discarded.
     */
    public String checkCredentials(String tenantId, String clientId, String clientSecret, MSDeploymentType deploymentType) throws MalformedURLException {
        try {
            final ConfidentialClientApplication cca = clientApplication(tenantId, clientId, clientSecret, deploymentType);
            // The scope always comes from the deployment type, even when an API URL override is
            // set.
            ClientCredentialParameters parameters = ClientCredentialParameters.builder(ImmutableSet.of(DefenderEndpoints.getAuthScope(deploymentType))).build();
            cca.acquireToken(parameters).get(1, TimeUnit.MINUTES);
        } catch (final Exception e) {
            throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e));
        }
        return "{\"result\":\"valid\"}";
    }

    public DefenderClient getClient(String tenantId, String clientId, String clientSecret, MSDeploymentType deploymentType, boolean enableRetries, InputFailureRecorder inputFailureRecorder) throws MalformedURLException {
        LOG.debug("Creating new Microsoft Defender client for Tenant ID [{}] Client ID [{}] Deployment Type [{}]", tenantId, clientId, deploymentType);
        final ConfidentialClientApplication cca = clientApplication(tenantId, clientId, clientSecret, deploymentType);

        final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(apiUrl == null ? DefenderEndpoints.getResourceUrl(deploymentType) : apiUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();

        final RawDefenderManagementApi rawApi = retrofit.create(RawDefenderManagementApi.class);

        // The auth scope follows the deployment type, not the apiUrl override.
        return new DefenderClient(cca, rawApi, DefenderEndpoints.getAuthScope(deploymentType), enableRetries, inputFailureRecorder);
    }
}
