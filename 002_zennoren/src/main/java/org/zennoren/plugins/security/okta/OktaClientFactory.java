/*
 * Builds an Okta SDK ApiClient from an encrypted API token, an org URL and a retry limit, and
 * adjusts its JSON mapper before handing it out. The token is decrypted through
 * EncryptedValueService at build time. While the SDK builder runs, the thread's context class
 * loader is swapped for this class's loader, then restored.
 */
package org.zennoren.plugins.security.okta;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.okta.sdk.authc.credentials.TokenClientCredentials;
import com.okta.sdk.client.Clients;
import com.okta.sdk.resource.client.ApiClient;

import jakarta.inject.Inject;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(OktaClientFactory.class);
    private final EncryptedValueService encryptedValueService;

    @Inject
    public OktaClientFactory(EncryptedValueService encryptedValueService){
        this.encryptedValueService = encryptedValueService;
    }
    public ApiClient createClient(EncryptedValue token, String baseUrl, int maxRetryAttempts) {
        // Build the client with the plugin's class loader as the context class loader
        final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The loader is set before Clients.builder() so that lookups through the context
            // loader see this class's loader. The finally block restores the caller's loader
            // whether the build succeeds or fails.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            final ApiClient apiClient = Clients.builder()
                    .setClientCredentials(new TokenClientCredentials(encryptedValueService.decrypt(token)))
                    .setOrgUrl(baseUrl)
                    .setRetryMaxAttempts(maxRetryAttempts)
                    .build();
            OktaApiClientCustomizer.applyLenientStringHandler(apiClient);
            // The lenient String handler is registered first, then indentation is switched off so
            // this mapper writes compact JSON.
            apiClient.getObjectMapper().disable(SerializationFeature.INDENT_OUTPUT);
            return apiClient;
        } catch (IllegalStateException e) {
            LOG.error("Failed to create Okta Client", e);
            throw e;
        } finally {
            // reset the contextClassLoader
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }
}
