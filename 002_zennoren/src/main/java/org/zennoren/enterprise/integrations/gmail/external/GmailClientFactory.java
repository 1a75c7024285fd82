/*
 * Builds GmailClient instances that share one injected ObjectMapper and an optional BigQuery host
 * override. Credentials are resolved through GoogleCredentialsFactory from a file path or an
 * encrypted service account key. checkCredentials uses the same resolution only to report validity
 * as a small JSON string.
 */
package org.zennoren.enterprise.integrations.gmail.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auth.oauth2.GoogleCredentials;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.zennoren.enterprise.integrations.google.common.GoogleCredentialsFactory;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.security.encryption.EncryptedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmailClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(GmailClientFactory.class);
    private final ObjectMapper objectMapper;
    private final GoogleCredentialsFactory googleCredentialsFactory;
    /**
     * Stays null when the optional setting is not bound, because Guice then skips the setter.
     */
    private String bigQueryHost;

    @Inject
    public GmailClientFactory(ObjectMapper objectMapper, GoogleCredentialsFactory googleCredentialsFactory) {
        this.objectMapper = objectMapper;
        this.googleCredentialsFactory = googleCredentialsFactory;
    }

    /** The setting that points the inputs at another BigQuery host; Google's by default. */
    @com.google.inject.Inject(optional = true)
    void setBigQueryHost(@Named(org.zennoren.enterprise.integrations.gcp.service.BigQueryService.HOST_SETTING) String host) {
        // Null or blank becomes null so clients use the default host; otherwise surrounding spaces
        // are trimmed, e.g. " bq.local " becomes "bq.local".
        this.bigQueryHost = host == null || host.isBlank() ? null : host.trim();
    }

    /**
     * Credentials are resolved anew on every call; a resolution failure propagates instead of
     * yielding a client.
     */
    public GmailClient getClient(String projectId, String clientId, String path, EncryptedValue serviceAccountKey, InputFailureRecorder inputFailureRecorder) throws Exception {
        GoogleCredentials credentials = googleCredentialsFactory.forPathOrKey(path, serviceAccountKey);

        LOG.debug("Creating new Gmail client for  Account ID [{}]", clientId);
        return new GmailClient(projectId, credentials, objectMapper, inputFailureRecorder, bigQueryHost);
    }

    /**
     * Returns a fixed JSON string rather than throwing; any exception during resolution counts as
     * invalid and is logged at info level.
     */
    public String checkCredentials(String path, EncryptedValue serviceAccountKey) {
        try {
            googleCredentialsFactory.forPathOrKey(path, serviceAccountKey);
            return "{\"result\":\"valid\"}";
        } catch (Exception e) {
            LOG.info("credentials invalid" + e.getMessage());
            return "{\"result\":\"Error, Invalid credentials\"}";
        }
    }
}
