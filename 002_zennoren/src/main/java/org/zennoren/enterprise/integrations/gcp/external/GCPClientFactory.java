/*
 * Builds a GCPClient for one project: the injected GoogleCredentialsFactory turns either a
 * credentials path or an encrypted service-account key into GoogleCredentials, which go to the
 * client constructor with the failure recorder and page size.
 */
package org.zennoren.enterprise.integrations.gcp.external;

import com.google.auth.oauth2.GoogleCredentials;

import jakarta.inject.Inject;

import java.io.IOException;

import org.zennoren.enterprise.integrations.google.common.GoogleCredentialsFactory;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.security.encryption.EncryptedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCPClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(GCPClientFactory.class);

    private final GoogleCredentialsFactory googleCredentialsFactory;

    @Inject
    public GCPClientFactory(GoogleCredentialsFactory googleCredentialsFactory) {
        this.googleCredentialsFactory = googleCredentialsFactory;
    }

    /**
     * An IOException from loading credentials propagates and no client is made; the client ID is
     * only logged. This method does not call setBigQueryService, so that must happen before the
     * client queries BigQuery.
     */
    public GCPClient getClient(String projectId, String clientId, String path, EncryptedValue serviceAccountKey, InputFailureRecorder inputFailureRecorder, long pageSize) throws IOException {
        GoogleCredentials credentials = googleCredentialsFactory.forPathOrKey(path, serviceAccountKey);
        LOG.debug("Creating new GCP client for  Client ID [{}]", clientId);

        return new GCPClient(projectId, credentials, inputFailureRecorder, pageSize);
    }
}
